/*
 * Paints recipient rows in answer to list events: event 90006 with id 1000 prepares drawing, and
 * id 9100 paints one row from graphics, bounds and the row object. Prepare loads the selection
 * strip once and sets the plain font. Paint draws the selection background when the row index
 * equals the type argument, then a bottom divider, then text at x 22, leaving a right-hand column
 * for the checkbox drawn by drawCheck.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws rows for the recipient screens (ResultItem or RecipientEntry rows and the Integer hint rows);
 * the checkbox appears only when multiSelect is set.
 */
public final class RecipientItemRenderer implements RecordSource {
    /**
     * Loaded lazily on the first prepare event and kept, so its scaled size comes from that first
     * call's type + 1.
     */
    private Image selectIcon;
    /**
     * Row index that gets an underline among hint rows; populate resets it to 0.
     */
    int focusedIndex;
    boolean multiSelect;

    public RecipientItemRenderer(boolean multiSelect) {
        this.multiSelect = multiSelect;
        Image icon = ImageCache.load("/pim.tag.png").image;
        icon = ImageCache.load("/check.png").image;
        icon = ImageCache.load("/label.png").image;
    }

    public final int handleEvent(int eventType, int id, int index, int type, Object data1, Object data2, Object data3) {
        int type2;
        switch (eventType) {
            case 90006:
                switch (id) {
                    case 1000: {
                        if (this.selectIcon == null) {
                            this.selectIcon = ImageCache.loadScaled("/select.png", 20, type + 1).image;
                        }

                        GraphicsWrapper g = (GraphicsWrapper) data1;
                        g.setFont(FontCache.plainFont);
                        break;
                    }
                    case 9100: {
                        GraphicsWrapper g = (GraphicsWrapper) data1;
                        Rect rect = (Rect) data2;
                        if (index == type) {
                            // Tiles are 20 px wide and one extra tile covers the remainder; e.g.
                            // width 50 gives 3 tiles spanning 60 px.
                            int tiles = rect.width / 20 + 1;

                            for (int i = 0; i < tiles; ++i) {
                                g.drawImageAt(this.selectIcon, rect.x + i * 20, 0);
                            }

                            g.setColor(8695005);
                            g.drawRoundRect(0, 0, rect.width - 5, rect.height - 1, 4, 4);
                        }

                        g.setColor(14737632);
                        g.drawLine(rect.x, rect.y + rect.height, rect.width, rect.y + rect.height);
                        g.setColor(0);
                        if (data3 instanceof ResultItem) {
                            ResultItem contact = (ResultItem) data3;
                            if (contact.literal) {
                                g.setColor(0);
                                // Text width leaves room for the checkbox column; e.g. width 240
                                // and fontHeight 16 give 240 - 22 - 16 - 8 - 1 = 193.
                                g.drawStringEllipsis(contact.text, 22, 2, rect.width - 22 - FontCache.fontHeight - 8 - 1);
                            } else {
                                g.drawStringEllipsis(contact.address.render(), 22, 2, rect.width - 22 - FontCache.fontHeight - 8 - 1);
                                if (this.multiSelect) {
                                    drawCheck(g, rect, contact.selected, type != 0 && id == index);
                                }
                            }
                        } else if (data3 instanceof RecipientEntry) {
                            RecipientEntry entry = (RecipientEntry) data3;
                            g.drawStringEllipsis(entry.getLabel(), 22, 2, rect.width - 22 - FontCache.fontHeight - 8 - 1);
                            // Header entries get no checkbox even in multi-select mode.
                            if (this.multiSelect && !entry.isHeader) {
                                drawCheck(g, rect, entry.selected, type != 0 && id == index);
                            }
                        } else if (data3 instanceof Integer) {
                            // Integer rows are hint rows: value 3 shows a centred loading text,
                            // and other values index into entryHints.
                            if ((type2 = ((Integer) data3).intValue()) == 3) {
                                int textWidth = FontCache.plainFont.stringWidth("Loading item...");
                                ((Layer) null).setPosition((rect.width - textWidth) / 2 - ((Layer) null).getWidth() - 2, (rect.height - FontCache.fontHeight) / 2 + FontCache.fontHeight - FontCache.plainFont.getBaselinePosition() - 1);
                                ((Sprite) null).paint(g.graphics);
                                g.drawString("Loading item...", (rect.width - textWidth) / 2, (rect.height - FontCache.fontHeight) / 2, 20);
                            } else if (type2 == 1) {
                                // Hint rows never have a checkbox, so they use the full width less
                                // 12.
                                g.drawStringEllipsis(UiStrings.entryHints[type2], 22, 2, rect.width - 12);
                                if (index == this.focusedIndex) {
                                    g.setColor(14737632);
                                    g.drawLine(0, rect.height, rect.width, rect.height);
                                }
                            } else {
                                g.drawStringEllipsis(UiStrings.entryHints[type2], 22, 2, rect.width - 12);
                                if (index == this.focusedIndex) {
                                    g.setColor(14737632);
                                    g.drawLine(0, rect.height, rect.width, rect.height);
                                }
                            }
                        }
                    }
                    default:
                }
            default:
        }
        return 0;
    }

    private static void drawCheck(GraphicsWrapper g, Rect rect, boolean checked, boolean focused) {
        RenderBackend backend;
        // Falls back to NullRenderer when no "awt.res" attribute is registered.
        if ((backend = (RenderBackend) RuntimeUtils.getAttribute("awt.res")) == null) {
            backend = NullRenderer.getInstance();
        }

        // The box is fontHeight square at y 2, with its left edge fontHeight + 14 px from the
        // right; e.g. width 240 and fontHeight 16 give x 210.
        int checkX = rect.width - 6 - FontCache.fontHeight - 8;
        backend.fillSprite(g, checkX, 2, FontCache.fontHeight, FontCache.fontHeight, checked);
        // The focused checkbox gets a darker outline.
        if (focused) {
            g.setColor(4286385);
        } else {
            g.setColor(6710886);
        }
        g.drawRect(checkX, 2, FontCache.fontHeight, FontCache.fontHeight);
    }
}
