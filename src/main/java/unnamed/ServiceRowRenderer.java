/*
 * Paints Contact rows in the same layout as PointRowRenderer: ids on the right, a name line and a
 * result message on the left, and an icon from the shared /aph.png strip. The selected row also
 * shows the contact's emails or a fallback remark. Event 90006/9105 draws the "(Empty)"
 * placeholder, and other 90006 codes go to SelectionRenderer.
 */
package unnamed;

public final class ServiceRowRenderer extends SelectionRenderer
{
    private CachedImage cellIcon;

    public ServiceRowRenderer()
    {
        cellIcon = ImageCache.load("/aph.png");
    }

    public final int handleEvent(int eventType, int eventCode, int itemIndex, int selectedIndex, Object graphicsObj, Object rectObj, Object itemObj)
    {
        GraphicsWrapper graphics;
        Rect rect;
        switch(eventType)
        {
        case 90006: 
            switch(eventCode)
            {
            case 9100:
                graphics = (GraphicsWrapper)graphicsObj;
                rect = (Rect)rectObj;
                drawSelection(graphics, rect, itemIndex, selectedIndex);
                graphics.setColor(0);
                Contact contact = (Contact)itemObj;
                graphics.drawString(contact.secondaryId, rect.width - 6, 2, 24);
                graphics.drawString(contact.primaryId, rect.width - 6, 2 + FontCache.fontHeight, 24);
                String text;
                String nameText;
                String nameLabel;
                // With no family name only middleName is shown; otherwise the line reads middle
                // (family), as in "A (B)".
                if((nameLabel = contact.familyName).equals(""))
                    nameText = contact.middleName;
                else
                    nameText = MessageFormat.format("{0} ({1})", contact.middleName, contact.familyName);
                graphics.drawStringEllipsisShadow(nameText, 24, 2, rect.width - 30 - FontCache.plainFont.stringWidth(contact.secondaryId));
                text = "";
                int index;
                // Contacts of type 2 look up their category in the secondary key table and others
                // in the primary one; a miss (-1) or an empty message falls back to the last
                // resultMessages entry.
                if((index = contact.type != 2 ? KeyIndexTable.indexOfPrimaryKey(contact.category) : KeyIndexTable.indexOfSecondaryKey(contact.category)) != -1)
                    text = UiStrings.resultMessages[index];
                if(text.equals(""))
                    text = UiStrings.resultMessages[UiStrings.resultMessages.length - 1];
                // icon column in the strip; 0 draws no icon
                int iconIndex;
                // Category -10 draws no icon, 0 takes column 2 (x 32), 1, 6, 7 and 9 take column 3
                // (x 48), and any other category takes column 1 (x 16), so column 0 is never used
                // here.
                switch(contact.category)
                {
                case -10:
                    iconIndex = 0;
                    break;
                case 0:
                    iconIndex = 2;
                    break;
                case 1:
                case 6:
                case 7:
                case 9:
                    iconIndex = 3;
                    break;
                default:
                    iconIndex = 1;
                    break;
                }
                if(iconIndex != 0)
                    graphics.drawRegionAt(cellIcon.image, iconIndex << 4, 0, 16, 16, 3, 3);
                graphics.drawStringEllipsis(text, 24, 2 + FontCache.fontHeight, rect.width - 30 - FontCache.plainFont.stringWidth(contact.secondaryId));
                // The third line appears only on the selected row and uses the full width less 30
                // pixels, since nothing is drawn to its right.
                if(itemIndex == selectedIndex)
                    if(!"".equals(contact.emails))
                        graphics.drawStringEllipsis(contact.emails, 24, 2 + 2 * FontCache.fontHeight, rect.width - 24 - 6);
                    else
                        graphics.drawStringEllipsis("No remark from service", 24, 2 + 2 * FontCache.fontHeight, rect.width - 24 - 6);
                return 0;

            case 9105:
                graphics = (GraphicsWrapper)graphicsObj;
                rect = (Rect)rectObj;
                graphics.setColor(0);
                graphics.setFont(FontCache.plainFont);
                graphics.drawString("(Empty)", rect.width / 2, FontCache.fontHeight, 17);
                return 0;

            default:
                return super.handleEvent(eventType, eventCode, itemIndex, selectedIndex, graphicsObj, rectObj, itemObj);
            }

        default:
            break;
        }
        return 0;
    }

    public final void release()
    {
        cellIcon.release();
    }

}
