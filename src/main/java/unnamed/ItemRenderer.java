/*
 * Draws one row of a BaseItem list for event 90006, sub 9100: the selection background, the item
 * text, a status icon cut from a strip image, and, on the selected row of type 2, a start date and
 * a status line. Any other sub goes to SelectionRenderer, and release frees both icons after the
 * superclass.
 */
package unnamed;

public final class ItemRenderer extends SelectionRenderer
{
    private CachedImage tagIcon;
    private CachedImage contactIcon;

    public ItemRenderer()
    {
        tagIcon = ImageCache.load("/pim.tag.png");
        contactIcon = ImageCache.load("/pimc.png");
    }

    public final int handleEvent(int event, int sub, int focused, int selected, Object p_params_1,
                              Object p_params_2, Object p_params_3)
    {
        switch (event) {
            case 90006: {
                switch (sub) {
                    case 9100: {
                        GraphicsWrapper surface = (GraphicsWrapper)p_params_1;
                        Rect bounds = (Rect)p_params_2;

                        drawSelection(surface, bounds, focused, selected);

                        surface.setColor(0x000000);

                        BaseItem item = (BaseItem)p_params_3;
                        // Text starts at x 24, after the icon, and is cut with an ellipsis at the
                        // bounds width less 70. The icon is the 16x16 tile at x (statusCode - 1) *
                        // 16 of the tag strip, so status 1 takes the first tile and status 3 the
                        // tile at x 32.
                        surface.drawStringEllipsis(item.getText(), 24, 2, bounds.width - 70);

                        // Status
                        surface.drawRegionAt(tagIcon.image,
                                (item.statusCode - 1) << 4, 0, 16, 16, 3,
                                3 + FontCache.plainFont.getBaselinePosition() - 15);

                        // The extra lines show only on the selected row, each one font height
                        // below the last.
                        if (focused == selected) {
                            switch (item.kind) {
                                case 2: {
                                    surface.drawStringEllipsis(MessageFormat.format("Start: {0}",
                                            DateFormatter.format(0, item.time)), 24,
                                            2 + FontCache.fontHeight, bounds.width - 70);

                                    // level is the digit string that BaseItem.bindTo derived; text
                                    // that does not parse gives 0, the first status.
                                    int level = RuntimeUtils.parseInt(item.level, 0);
                                    surface.drawStringEllipsis(MessageFormat.format("Status: {0}",
                                            UiStrings.taskStatuses[level]), 24, 2 + 2 * FontCache.fontHeight,
                                            bounds.width - 70);

                                    break;
                                }
                                default: break;
                            }
                        }

                        return 0;
                    }
                    default: {
                        return super.handleEvent(event, sub, focused, selected, p_params_1,
                                p_params_2, p_params_3);
                    }
                }
            }
        }

        return 0;
    }

    public final void release()
    {
        super.release();

        if (tagIcon != null) tagIcon.release();
        if (contactIcon != null) contactIcon.release();
    }
}
