/*
 * Draws one contact row of a list. On event 90006, command 9100, it paints the selection
 * background, the entry's name and one or two 16x16 icons cut from an image loaded once in the
 * constructor. Other commands of that event go to the superclass, and release frees the image
 * after the superclass has released.
 */
package unnamed;

public final class ContactCellRenderer extends SelectionRenderer {
    private CachedImage icon;

    public ContactCellRenderer() {
        icon = ImageCache.load("/pimc.png");
    }

    public final int handleEvent(int eventType, int command, int param1, int param2, Object arg1, Object arg2, Object arg3) {
        switch (eventType) {
            case 90006:
                switch (command) {
                    case 9100: {
                        GraphicsWrapper graphics = (GraphicsWrapper) arg1;
                        Rect bounds = (Rect) arg2;
                        this.drawSelection(graphics, bounds, param1, param2);
                        graphics.setColor(0);
                        IdEntry recipient = (IdEntry) arg3;
                        // The name starts at x 24 and is cut to bounds.width - 70 pixels. For a
                        // 200-pixel row that is 130 pixels, which leaves room for the icons at x
                        // 156 and x 176.
                        graphics.drawStringEllipsis(recipient.name, 24, 2, bounds.width - 70);
                        // the extra icon is only drawn on the selected row
                        if (param1 == param2) {
                            graphics.drawRegionAt(icon.image, 32, 16, 16, 16, bounds.width - 24 - 20, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                        }
                        graphics.drawRegionAt(icon.image, 32, 0, 16, 16, bounds.width - 24, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                        return 0;
                    }
                    default:
                        return super.handleEvent(eventType, command, param1, param2, arg1, arg2, arg3);
                }
            default:
                break;
        }

        return 0;
    }

    public final void release() {
        super.release();
        if (icon != null) {
            icon.release();
        }
    }
}
