package unnamed;

import java.util.Vector;

/**
 * Text helpers: patterns with {n}, zero-padded {n,z} and plural {n,p,one,many} fields, sizes,
 * splitting and padding.
 */
public final class MessageFormat {
    public static String format(String pattern, Object a) {
        return format(pattern, new Object[] { a });
    }

    public static String format(String pattern, Object a, Object b) {
        return format(pattern, new Object[] { a, b });
    }

    public static String format(String pattern, Object a, Object b, Object c) {
        return format(pattern, new Object[] { a, b, c });
    }

    /**
     * Replaces each {n} by args[n]; {n,p,one,many} gives one when args[n] is 1 and many otherwise.
     */
    public static String format(String pattern, Object[] args) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        // An unclosed brace ends the scan, and the rest of the pattern is copied unchanged.
        for (int open; (open = pattern.indexOf('{', pos)) >= 0; ) {
            int close = pattern.indexOf('}', open);
            if (close < 0) {
                break;
            }
            sb.append(pattern.substring(pos, open));
            // At most four fields. "{0,p,one,many}" gives 0, p, one, many, while "{0}" leaves
            // fields 1 to 3 empty, so the comparisons below never see null.
            String[] field = split(pattern.substring(open + 1, close), ',', 4);
            // A field index that is not a number throws NumberFormatException.
            int index = Integer.parseInt(field[0].trim());
            // A missing, out-of-range or null argument formats as an empty string.
            String value = (args != null && index < args.length && args[index] != null) ? args[index].toString() : "";
            if ("p".equals(field[1])) {
                // This compares text, so Integer 1 and "1" both choose the singular.
                // "{0,p,file,files}" with 3 gives "files".
                value = "1".equals(value) ? field[2] : field[3];
            } else if ("z".equals(field[1]) && value.length() == 1) {
                value = "0" + value;
            }
            sb.append(value);
            pos = close + 1;
        }
        return sb.append(pattern.substring(pos)).toString();
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Counts in tenths of a unit: 1536 bytes give 15 tenths, shown as "1.5 KB".
        long tenths = bytes * 10 / 1024;
        String unit = " KB";
        // From 1024.0 KB upward the tenths are rescaled to MB. For example, 3145728 bytes give 30
        // tenths, shown as "3.0 MB".
        if (tenths >= 10240) {
            tenths /= 1024;
            unit = " MB";
        }
        return (tenths / 10) + "." + (tenths % 10) + unit;
    }

    /**
     * Exactly n parts; the last keeps the rest of the text and missing ones are empty.
     */
    public static String[] split(String s, char c, int n) {
        String[] parts = new String[n];
        int pos = 0;
        for (int i = 0; i < n; ++i) {
            // The last part takes the rest of the text without searching, and pos past the end
            // marks the text as used up. split("a,b", ',', 4) gives a, b, "", "".
            int end = (i == n - 1 || pos > s.length()) ? -1 : s.indexOf(c, pos);
            if (pos > s.length()) {
                parts[i] = "";
            } else if (end < 0) {
                parts[i] = s.substring(pos);
                pos = s.length() + 1;
            } else {
                parts[i] = s.substring(pos, end);
                pos = end + 1;
            }
        }
        return parts;
    }

    public static Vector split(String s, char c) {
        return parse(s, c);
    }

    /**
     * Always returns at least one part: "" gives one empty part, and "a,,b" gives a, "", b.
     */
    public static ModCountVector parse(String s, char c) {
        ModCountVector parts = new ModCountVector();
        int pos = 0;
        for (int end; (end = s.indexOf(c, pos)) >= 0; pos = end + 1) {
            parts.addElement(s.substring(pos, end));
        }
        parts.addElement(s.substring(pos));
        return parts;
    }

    public static String pad2(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * s with prefix in front, unless it already starts with it.
     */
    public static String withPrefix(String prefix, String s) {
        // Case is ignored, so withPrefix("Re: ", "RE: hi") returns "RE: hi" unchanged.
        return s.toLowerCase().startsWith(prefix.toLowerCase()) ? s : prefix + s;
    }

    /**
     * Appends a bold label and the escaped value on a line of its own.
     */
    public static void appendField(CharSource out, String label, String value) {
        out.append("<b>").append(label).append("</b>").appendValue(value).append("\n");
    }
}
