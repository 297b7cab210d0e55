/*
 * Paints PointHistoryEntry rows for the history list: event 90006/9100 draws one row, 9105 draws
 * the "(Empty)" placeholder, and other 90006 codes go to SelectionRenderer. The /aph.png strip
 * supplies a 16-pixel icon for each transaction type, and release frees it.
 */
package unnamed;

final class PointRowRenderer extends SelectionRenderer
{
    private CachedImage cellIcon;

    public PointRowRenderer()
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
                PointHistoryEntry historyEntry = (PointHistoryEntry)itemObj;
                graphics.drawString(historyEntry.timeText, rect.width - 6, 2, 24);
                graphics.drawString(historyEntry.dateText, rect.width - 6, 2 + FontCache.fontHeight, 24);
                String text;
                // Rows with no title show the detail text instead.
                if(!RuntimeUtils.hasValue(historyEntry.titleText))
                    text = historyEntry.detailText;
                else
                    text = historyEntry.titleText;
                // Left-hand text starts at x 24, right of the 16-pixel icon at x 3. It stops 30
                // pixels plus the right-hand label's width short of the edge, so it does not run
                // into the time or date.
                graphics.drawStringEllipsisShadow(text, 24, 2, rect.width - 30 - FontCache.plainFont.stringWidth(historyEntry.timeText));
                graphics.drawStringEllipsis(MessageFormat.format("{0} point{0,p,,s}", String.valueOf(historyEntry.points)), 24, 2 + FontCache.fontHeight, rect.width - 30 - FontCache.plainFont.stringWidth(historyEntry.dateText));
                // The strip column is (typeIndex - 1) * 16: T rows take x 0, O rows x 16 and all
                // others x 32.
                graphics.drawRegionAt(cellIcon.image, historyEntry.typeIndex - 1 << 4, 0, 16, 16, 3, 3);
                // Only the selected row gets a third line, the type label from
                // UiStrings.transactionTypes.
                if (itemIndex == selectedIndex)
                    graphics.drawStringAt(UiStrings.transactionTypes[historyEntry.typeIndex], 24, 2 + (FontCache.fontHeight << 1));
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
