/*
 * Paints one contact detail row on draw event 90006 code 9100: the selection background, the field
 * label on the first line, the value on the second, and then a 16 by 16 icon from a sprite sheet
 * chosen by row kind. The value comes from the row itself when it is set, and otherwise from the
 * shared record by field id. contactData must therefore be set before rows are drawn, which
 * ContactDetailScreen.loadContact does.
 */
package unnamed;

/**
 * Contact detail row. Draws a field label and its value on two lines.
 */
public final class ContactRowRenderer extends SelectionRenderer {

    private CachedImage tagIcon;
    private CachedImage phoneIcon;
    /**
     * Set by ContactDetailScreen.loadContact and read when a row has no value of its own.
     */
    public RecipientRecord contactData;

    public ContactRowRenderer() {
        tagIcon = ImageCache.load("/pim.tag.png");
        phoneIcon = ImageCache.load("/pimc.png");
    }

    public final int handleEvent(int eventCode, int actionId, int focusSelf, int touchedSelf, Object context, Object param, Object target) {
        switch(eventCode) {
            case 90006:
                switch(actionId) {
                    case 9100:
                    {
                        GraphicsWrapper g = (GraphicsWrapper)context;
                        Rect r = (Rect)param;
                        drawSelection(g, r, focusSelf, touchedSelf);
                        g.setColor(0);
                        MultipartPart field = (MultipartPart)target;
                        // Name
                        g.drawStringEllipsisShadow(field.name, 24, 2, r.width - 70);

                        if (field.value != null) {
                            // The second line sits one font height below the first.
                            g.drawStringEllipsis(field.value, 24, 2 + FontCache.fontHeight, r.width - 70);
                        } else {
                            g.drawStringEllipsis(contactData.getString(field.index, ""), 24, 2 + FontCache.fontHeight, r.width - 70);
                        }

                        // Icon: the focused variant is drawn first, then the normal one
                        switch(field.kind) {
                            // Kinds 1, 3 and 5 take the sprite column at x 0, and kinds 2 and 4
                            // the column at x 16. Sprite row y 16 is drawn only when focusSelf
                            // equals touchedSelf. The y offset of 14 above the baseline lines the
                            // icon up with the first text line: with a baseline of 12 the icon is
                            // drawn at y 0.
                            case 1:
                                if (focusSelf == touchedSelf) {
                                    g.drawRegionAt(phoneIcon.image, 0, 16, 16, 16,
                                            4, 2 + FontCache.plainFont.getBaselinePosition() - 14);
                                }
                                g.drawRegionAt(phoneIcon.image, 0, 0, 16, 16,
                                        4, 2 + FontCache.plainFont.getBaselinePosition() - 14);
                                return 0;

                            case 2:
                            case 4:
                                if (focusSelf == touchedSelf) {
                                    g.drawRegionAt(phoneIcon.image, 16, 16, 16, 16,
                                            4, 2 + FontCache.plainFont.getBaselinePosition() - 14);
                                }
                                g.drawRegionAt(phoneIcon.image, 16, 0, 16, 16,
                                        4, 2 + FontCache.plainFont.getBaselinePosition() - 14);
                                return 0;

                            case 3:
                            case 5:
                                if (focusSelf == touchedSelf) {
                                    g.drawRegionAt(phoneIcon.image, 0, 16, 16, 16,
                                            4, 2 + FontCache.plainFont.getBaselinePosition() - 14);
                                }
                                g.drawRegionAt(phoneIcon.image, 0, 0, 16, 16,
                                        4, 2 + FontCache.plainFont.getBaselinePosition() - 14);
                                return 0;

                            default:
                                // Kinds 0, 6 and 7 get no icon.
                                return 0;
                        }
                    }

                    default:
                        return super.handleEvent(eventCode, actionId, focusSelf, touchedSelf, context, param, target);
                }

            default:
                break;
        }
        return 0;
    }

    public final void release() {
        super.release();
        // Both sheets loaded in the constructor are released, each only when it is not null.
        if (tagIcon != null) {
            tagIcon.release();
        }
        if (phoneIcon != null) {
            phoneIcon.release();
        }
    }
}
