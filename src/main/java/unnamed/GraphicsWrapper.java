/*
 * Wraps a MIDP Graphics held in the public graphics field, which must be set before any drawing
 * call. Most methods pass straight through to it, some with the anchor fixed to top-left. The rest
 * draw text cut to a width with a trailing ellipsis and an optional shadow, save and restore the
 * clip through a Rect, and test a rectangle against the current clip. The static brighten picks
 * the shadow color.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsWrapper {

    /**
     * Raises each nonzero channel to at least 150 and scales it by 10/7, capped at 255; pure black
     * maps to 0x969696 and the top byte is dropped. Example: 0x204060 gives 150 per channel, and
     * 150 * 10 / 7 = 214, so the result is 0xD6D6D6; 0xFF0000 stays 0xFF0000 because 364 is capped
     * to 255 and zero channels stay zero.
     */
    public static int brighten(int c) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;

        if (r == 0 && g == 0 && b == 0) return 0x969696;

        if (r > 0 && r < 150) r = 150;
        if (g > 0 && g < 150) g = 150;
        if (b > 0 && b < 150) b = 150;

        r = Math.min(r * 10 / 7, 255) & 0xFF;
        g = Math.min(g * 10 / 7, 255) & 0xFF;
        b = Math.min(b * 10 / 7, 255) & 0xFF;

        return r << 16 | g << 8 | b;
    }

    public boolean antialias;
    public Graphics graphics;

    public final void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawRectInset(int x, int y, int width, int height) {
        // MIDP drawRect covers width + 1 by height + 1 pixels, so shrinking both by one keeps the
        // outline inside a width by height box.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawRegion(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        try {
            graphics.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
        } catch (Exception e) {
            // When drawing fails, for example because the source region lies outside the image, a
            // text marker is drawn at the destination and the exception does not propagate.
            graphics.drawString("error img = " + image, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawRegionAt(Image image, int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
        try {
            // Transform 0 draws the region with no rotation or mirroring.
            graphics.drawRegion(image, x_src, y_src, width, height, 0, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            graphics.drawString("error img = " + image, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, 4, 4);
    }


    public final void drawString(String str, int x, int y, int anchor) {
        graphics.drawString(str, x, y, anchor);
    }

    public final void drawStringAt(String str, int x, int y) {
        graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawStringEllipsisShadow(String str, int x, int y, int maxW) {
        drawEllipsizedString(str, x, y, maxW, true);
    }

    public final void drawStringEllipsis(String str, int x, int y, int maxW) {
        drawEllipsizedString(str, x, y, maxW, false);
    }

    /**
     * Draws str top-left at x, y within maxW pixels; when it is too wide, the longest prefix that
     * fits is kept and followed by an ellipsis character. If maxW is no wider than the ellipsis,
     * nothing is drawn.
     */
    private void drawEllipsizedString(String str, int x, int y, int maxW, boolean brighten) {
        Font f = graphics.getFont();

        int ellipsizeWidth = f.charWidth('\u2026');

        if (maxW <= ellipsizeWidth) return;

        if (brighten) {
            // Reserves the pixel taken by the shadow, which is drawn one pixel to the right.
            maxW--;
        }

        int sw = f.stringWidth(str);
        if (sw > maxW) {
            // A char array lets the ellipsis overwrite the character just after the kept prefix.
            char[] chars = new char[str.length()];
            str.getChars(0, str.length(), chars, 0);

            maxW -= ellipsizeWidth;

            int estimatedCharWidth = f.charWidth('_');
            // The first guess comes from the width of an underscore: with maxW 60, an ellipsis 6
            // wide and an underscore 6 wide, maxW becomes 54 and len starts at 9.
            int len = Math.min(maxW / estimatedCharWidth, str.length());

            sw = f.charsWidth(chars, 0, len);
            while (sw > maxW) {
                sw -= f.charsWidth(chars, len - 1, 1);
                len--;
            }
            // Grows the prefix while adding the next character still leaves one pixel spare; sw
            // ends past maxW, but len counts only the characters that fit.
            while (sw + 1 <= maxW) {
                sw += f.charWidth(chars[len]);
                if (sw + 1 <= maxW) {
                    len++;
                }
            }
            chars[len++] = '\u2026';

            if (brighten) {
                // The shadow is drawn first in the brightened color, then the caller's color is
                // restored for the main text and for later drawing.
                int col = graphics.getColor();
                graphics.setColor(brighten(col));
                graphics.drawChars(chars, 0, len, x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(col);
            }

            graphics.drawChars(chars, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
        } else {

            if (brighten) {
                int col = graphics.getColor();
                graphics.setColor(brighten(col));
                graphics.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(col);
            }

            graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
    
    public final void fillRectArea(Rect r) {
        graphics.fillRect(r.x, r.y, r.width, r.height);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(0, 0, width, height);
    }

    public final void setColor(int RGB) {
        graphics.setColor(RGB);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * With setClipArea, this lets a caller save the clip, narrow it with clipRect and restore it
     * afterwards.
     */
    public final void getClipArea(Rect r) {
        r.x = graphics.getClipX();
        r.y = graphics.getClipY();
        r.width = graphics.getClipWidth();
        r.height = graphics.getClipHeight();
    }

    public final void setClipArea(Rect r) {
        graphics.setClip(r.x, r.y, r.width, r.height);
    }

    public final boolean clipIntersects(Rect r) {
        return rectIntersectsClip(r.x, r.y, r.width, r.height);
    }

    /**
     * Returns false when either rectangle is empty and treats rectangles that only share an edge
     * as not overlapping: with the clip spanning x 0 to 100, a rectangle at x 100 of width 10
     * gives xw1 = 100 <= x2, so the result is false.
     */
    public final boolean rectIntersectsClip(int x2, int y2, int w2, int h2) {
        boolean intersects = true;
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (w2 <= 0 || h2 <= 0 || clipWidth <= 0 || clipHeight <= 0) {
            return false;
        }

        int x1 = graphics.getClipX();
        int y1 = graphics.getClipY();
        int w1 = clipWidth;
        int h1 = clipHeight;

        int xw1 = x1 + w1;
        int yh1 = y1 + h1;
        int xw2 = x2 + w2;
        int yh2 = y2 + h2;

        // no overlap if one rectangle ends before the other begins on either axis
        if ((xw2 >= x2 && xw2 <= x1)
                || (yh2 >= y2 && yh2 <= y1)
                || (xw1 >= x1 && xw1 <= x2)
                || (yh1 >= y1 && yh1 <= y2)) {
            intersects = false;
        }
        return intersects;
    }
}
