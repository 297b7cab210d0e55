/*
 * Switches fonts around a tagged run in two passes. handle saves the layout font on phase 1 and
 * builds the tag's font, then restores the saved font on any other phase. render draws with that
 * built font, saving the graphics font and colour on entry and restoring them for an item of type
 * 2, so each opening must come before its closing.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A font (style 1) or b (style 2) tag: sets the layout font, and the paint font and colour up to
 * its closing marker.
 */
public final class FontTag extends TagHandler {
    public int style;
    public int size;
    public int color;
    public boolean hasColor;
    public Font font;
    private Font oldFont;
    private Font oldPaintFont;
    private int oldColor;

    public final void handle(int phase, TextSlot text) {
        if (phase == 1) {
            oldFont = text.font;
            if (style == 2) {
                font = Font.getFont(oldFont.getFace(), oldFont.getStyle() | Font.STYLE_BOLD, oldFont.getSize());
            } else if (size == 0) {
                font = oldFont;
            } else {
                // A size below 3 maps to small, 3 maps to medium, and anything above 3 maps to
                // large.
                font = Font.getFont(oldFont.getFace(), oldFont.getStyle(), size < 3 ? Font.SIZE_SMALL : size == 3 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
            }
            text.font = font;
        } else {
            text.font = oldFont;
        }
    }

    public final void render(GraphicsWrapper g, int x, int y, HtmlBox item) {
        if (item.type != 2) {
            oldPaintFont = g.graphics.getFont();
            oldColor = g.graphics.getColor();
            g.setFont(font);
            if (hasColor) {
                g.setColor(color);
            }
        } else {
            g.setFont(oldPaintFont);
            g.setColor(oldColor);
        }
    }
}
