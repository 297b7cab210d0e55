/*
 * Builds four fonts of one face and size (plain, bold, underlined and bold-underlined) and stores
 * the plain font's line height in fontHeight, which stays 16 until initFonts runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontCache {
    public static int fontHeight = 16;
    /**
     * Indexed by style: 0 plain, 1 bold, 2 underlined, 3 bold and underlined.
     */
    private static Font[] fonts = new Font[4];
    public static Font plainFont;
    private static Font underlinedFont, boldFont, boldUnderlinedFont;


    public static void initFonts(int fontName, int fontSize) {

        plainFont = Font.getFont(fontName, Font.STYLE_PLAIN, fontSize);
        underlinedFont = Font.getFont(fontName, Font.STYLE_UNDERLINED, fontSize);
        boldFont = Font.getFont(fontName, Font.STYLE_BOLD, fontSize);
        boldUnderlinedFont =
                Font.getFont(fontName, Font.STYLE_UNDERLINED | Font.STYLE_BOLD, fontSize);

        fontHeight = plainFont.getHeight();

        fonts[0] = plainFont;
        fonts[1] = boldFont;
        fonts[2] = underlinedFont;
        fonts[3] = boldUnderlinedFont;

    }

}
