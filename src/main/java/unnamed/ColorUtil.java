package unnamed;

/**
 * Reads colours written as hexadecimal RGB.
 */
public final class ColorUtil {
    /**
     * The colour of text such as "ccff00" or "#ccff00"; def when it is not one.
     */
    public static int parseColor(String text, int def) {
        try {
            // Null or non-hex text, and values above 7fffffff, give def.
            return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
        } catch (RuntimeException e) {
            return def;
        }
    }
}
