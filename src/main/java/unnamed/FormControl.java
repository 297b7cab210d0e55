/*
 * Measures and paints one form row according to its type: getPreferredSize answers size requests,
 * event 30003 paints, and every other event goes to the base model. Label, value and hint are read
 * through text, so null shows as empty. The multi-line kinds use wrap both to measure and to draw,
 * so the row height matches what is drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The ItemModel that draws a form row by type: 1, 8, 11-13 a labelled text box, 2 a check box,
 * 3 a labelled choice box, 4 a button, 9 a heading, 10 a heading over a tiled image, 14 plain
 * text. Text of type 8 and 14 wraps to at most maxLines lines.
 */
public class FormControl extends AbstractItemModel {
    public Image tileImage;
    public int maxLines = 1;

    public FormControl(int type) {
        super(type);
    }

    public Size getPreferredSize(Size size) {
        Font f = this.font;
        int fh = FontCache.fontHeight;
        // With a null size, the row is measured against its current bounds width.
        int width = (size != null) ? size.width : this.bounds.width;
        switch (getType()) {
            case 2:
                return new Size(16 + f.stringWidth(text(this.label)), fh + 4);
            case 4:
                return new Size(f.stringWidth(text(this.label)) + 16, fh + 6);
            case 9:
                return new Size(width, fh + 4);
            case 10:
                return new Size(width, Math.max(fh + 4, (this.tileImage == null) ? 0 : this.tileImage.getHeight()));
            case 14:
                // The height is one font line per wrapped line plus 2 pixels, so empty text gives
                // 2.
                return new Size(width, lines(width).size() * fh + 2);
            default:
                // With fontHeight 12, a labelled single-line box is 14 for the label plus 17 for
                // the box, 31 in all.
                return new Size(width, labelHeight() + boxHeight(width));
        }
    }

    public int handleEvent(int event, int a, int b, int c, Object o1, Object o2, Object o3) {
        if (event == 30003) {
            paint((GraphicsWrapper) o1);
            return 0;
        }
        return super.handleEvent(event, a, b, c, o1, o2, o3);
    }

    private void paint(GraphicsWrapper g) {
        int w = this.bounds.width;
        int h = this.bounds.height;
        int fh = FontCache.fontHeight;
        g.setFont(this.font);
        String label = text(this.label);
        String value = text(this.value);
        switch (getType()) {
            case 2:
                g.setColor(0xFFFFFF);
                // The 12-pixel check box is centred vertically, and the tick is drawn only when
                // the value is exactly "1".
                g.fillRect(0, (h - 12) / 2, 12, 12);
                g.setColor(0x808080);
                g.drawRect(0, (h - 12) / 2, 12, 12);
                if ("1".equals(value)) {
                    g.setColor(0);
                    g.drawLine(3, h / 2, 5, h / 2 + 3);
                    g.drawLine(5, h / 2 + 3, 10, h / 2 - 3);
                }
                g.setColor(this.color);
                g.drawStringEllipsis(label, 16, (h - fh) / 2, w - 16);
                break;
            case 4:
                g.setColor(0xE0E0E0);
                g.fillRect(0, 0, w, h);
                g.setColor(0x808080);
                g.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
                g.setColor(this.color);
                // Anchor 17 is HCENTER|TOP, which centres the label across the button.
                g.drawString(label, w / 2, (h - fh) / 2, 17);
                break;
            case 9:
            case 10:
                if (this.tileImage != null) {
                    // The tile image repeats left to right until it covers the row width.
                    for (int x = 0; x < w; x += this.tileImage.getWidth()) {
                        g.drawImageAt(this.tileImage, x, 0);
                    }
                }
                g.setColor(this.color);
                g.drawStringEllipsis(label, 4, (h - fh) / 2, w - 8);
                break;
            case 14:
                g.setColor(this.color);
                drawLines(g, lines(w), 0, 1);
                break;
            default:
                int y = 0;
                if (labelHeight() > 0) {
                    g.setColor(this.color);
                    g.drawStringEllipsis(label, 0, 0, w);
                    y = labelHeight();
                }
                // The box takes the height left under the label; fill and border are one pixel
                // smaller so that the border stays inside the bounds.
                int boxHeight = h - y;
                g.setColor(0xFFFFFF);
                g.fillRect(0, y, w - 1, boxHeight - 1);
                g.setColor(0x808080);
                g.drawRect(0, y, w - 1, boxHeight - 1);
                int textWidth = w - 6;
                if (getType() == 3) {
                    // A choice row keeps 10 pixels on the right for a down arrow made of four
                    // lines that narrow from 8 pixels to 2.
                    textWidth -= 10;
                    g.setColor(0x404040);
                    int ax = w - 12;
                    int ay = y + boxHeight / 2 - 2;
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(ax + i, ay + i, ax + 7 - i, ay + i);
                    }
                }
                // An empty value shows the hint in grey; value is reassigned, so type 8 wraps the
                // hint.
                if (value.length() == 0) {
                    g.setColor(0x909090);
                    value = text(this.hintText);
                } else {
                    g.setColor(0);
                }
                if (getType() == 8) {
                    drawLines(g, wrap(value, this.font, textWidth, this.maxLines), 3, y + 2);
                } else {
                    g.drawStringEllipsis(value, 3, y + 2, textWidth);
                }
                break;
        }
    }

    private int labelHeight() {
        return (text(this.label).length() == 0) ? 0 : FontCache.fontHeight + 2;
    }

    private int boxHeight(int width) {
        int rows = 1;
        if (getType() == 8) {
            // The hint is measured when the value is empty, as paint shows it, so the height fits
            // the drawn text.
            String shown = text(this.value).length() == 0 ? text(this.hintText) : text(this.value);
            rows = Math.max(1, wrap(shown, this.font, width - 6, this.maxLines).size());
        }
        // At least one row is always counted; three wrapped lines at fontHeight 12 give 3*12+5 =
        // 41.
        return rows * FontCache.fontHeight + 5;
    }

    private Vector lines(int width) {
        return wrap(text(this.value), this.font, width, this.maxLines);
    }

    private static void drawLines(GraphicsWrapper g, Vector lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            g.drawStringAt((String) lines.elementAt(i), x, y + i * FontCache.fontHeight);
        }
    }

    private static String text(Object o) {
        return (o == null) ? "" : o.toString();
    }

    /**
     * Breaks text at new lines and before words that would pass width; a word wider than width
     * is cut.
     */
    static Vector wrap(String text, Font f, int width, int maxLines) {
        Vector lines = new Vector();
        int start = 0;
        int len = text.length();
        // Once maxLines lines are collected, the rest of the text is dropped.
        while (start < len && lines.size() < maxLines) {
            int end = start;
            int lastBreak = -1;
            while (end < len && text.charAt(end) != '\n') {
                // The end > start test keeps at least one character per line, so a character wider
                // than width still advances.
                if (f.substringWidth(text, start, end - start + 1) > width && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            // The line backs up to the last space only when it broke on width; a space at the line
            // start does not count, so the word is cut instead.
            if (end < len && text.charAt(end) != '\n' && lastBreak > start) {
                end = lastBreak;
            }
            lines.addElement(text.substring(start, end));
            // A newline or the breaking space is consumed. With "ab cd" where "ab c" is too wide,
            // end stops at 3, backs up to 2 and gives the line "ab", and the next line starts at 3
            // with "cd".
            start = (end < len && (text.charAt(end) == '\n' || text.charAt(end) == ' ')) ? end + 1 : end;
        }
        return lines;
    }
}
