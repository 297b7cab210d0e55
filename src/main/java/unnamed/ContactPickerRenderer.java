/*
 * Paints one recipient entry: a name line with a tag icon, a description formatted with a label
 * chosen from the entry's index, and an optional checkbox filled from the entry's visible flag.
 * Key 9100 draws the selection background and then re-enters the handler with key 406, which draws
 * only the content. Compact mode drops the name line and icon and moves the description to the
 * top.
 */
package unnamed;

public final class ContactPickerRenderer extends SelectionRenderer {
    private CachedImage[] icons = new CachedImage[1];
    private boolean compact;
    /**
     * When set, each row also draws the checkbox column.
     */
    boolean showCheckbox;

    public ContactPickerRenderer() {
        icons[0] = ImageCache.load("/pim.tag.png");
    }

    public ContactPickerRenderer(final boolean compact) {
        this();
        this.compact = true;
    }

    public final int handleEvent(int cm, int translatedKey, int x, int y, Object gfx,
        Object region, Object data) {
        switch (cm) {
        case 90006: {
            switch (translatedKey) {
            case 406: {
                final GraphicsWrapper painter;
                final ScreenBuilder field;
                final Rect size;
                final int inset;
                final int checkboxX;

                painter = (GraphicsWrapper)gfx;
                size = (Rect)region;
                field = (ScreenBuilder)data;

                int subkey;
                // Label slot from the entry index: 10006 gives 1, 10007 and 10008 give 2, 10009
                // gives 3, 10003 gives 4. An index of -1 draws no description, and anything else,
                // such as 10005, uses 0.
                switch (field.index) {
                case 10006:
                    subkey = 1;
                    break;
                case 10007:
                case 10008:
                    subkey = 2;
                    break;
                case 10009:
                    subkey = 3;
                    break;
                case 10003:
                    subkey = 4;
                    break;

                case -1:
                    subkey = -1;
                    break;
                default:
                    subkey = 0;
                    break;
                }
                inset = 6;
                // The checkbox sits inside the right edge by the inset, its own width and an
                // 8-pixel gap. With width 240 and font height 16 this is 240 - 6 - 16 - 8 = 210,
                // and the description is then clipped at 210 - 30 = 180 pixels.
                checkboxX = (size.width - inset - FontCache.fontHeight) - 8;

                RenderBackend backend;

                painter.setColor(0);
                if (!compact) {
                    painter.drawStringEllipsis(field.name, 24, 2, size.width - 70);
                    painter.drawRegionAt(icons[0].image, field.type - 1 << 4, 0, 16, 16, 3, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                }

                int textY = compact ? 0 : FontCache.fontHeight;

                if (subkey >= 0) {
                    painter.drawStringEllipsis(MessageFormat.format(UiStrings.contactLabels[subkey], field.description), 24, textY + 2, checkboxX - 30);
                }

                if (showCheckbox) {
                    // Uses the backend stored under "awt.res" and falls back to the null renderer,
                    // so fillSprite always has a target.
                    if ((backend = (RenderBackend) RuntimeUtils.getAttribute("awt.res")) == null) {
                        backend = NullRenderer.getInstance();
                    }

                    backend.fillSprite(painter, checkboxX, 2 + (FontCache.fontHeight / 2), FontCache.fontHeight, FontCache.fontHeight, field.visible);
                    // A focused checkbox (y not -1 and equal to x) gets two rectangles one pixel
                    // apart, which gives a thicker blue outline. Any other checkbox gets a single
                    // grey outline.
                    if (y != -1 && x == y) {
                        painter.setColor(0x4167B1);
                        painter.drawRect(checkboxX - 1, FontCache.fontHeight / 2 + 2, FontCache.fontHeight + 2, FontCache.fontHeight);
                        painter.drawRect(checkboxX, FontCache.fontHeight / 2 + 1, FontCache.fontHeight, FontCache.fontHeight + 2);
                    } else {
                        painter.setColor(0x666666);
                        painter.drawRect(checkboxX, 2 + (FontCache.fontHeight / 2), FontCache.fontHeight, FontCache.fontHeight);
                    }
                }
                break;
            }
            case 9100: {
                final GraphicsWrapper painter = (GraphicsWrapper)gfx;
                drawSelection(painter, (Rect)region, x, y);
                painter.setColor(0);
                // Reuses the 406 path, so selected and plain rows share one drawing routine.
                handleEvent(90006, 406, x, y, gfx, region, data);
                break;
            }
            default: {
                return super.handleEvent(cm, translatedKey, x, y, gfx, region, data);
            }
            }
            break;
        }
        }

        return 0;
    }

    public final void release() {
        super.release();

        if (icons != null) {
            icons[0].release();
        }

        if (icons.length > 1 && icons[1] != null) {
            icons[1].release();
        }
    }
}
