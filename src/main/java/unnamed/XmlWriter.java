/*
 * Static helpers that append XML attributes and elements to a ByteBuffer, either escaping text or
 * encoding its UTF-8 bytes with Codec; XmlRequests builds its messages with them. An instance only
 * pairs a MailEntry owner with a value.
 */
package unnamed;

public class XmlWriter
{
    public MailEntry owner;
    public Object value;

    public XmlWriter()
    {
    }

    public static void writeBoolAttr(ByteBuffer writer, String name, boolean p_val)
    {
        writer.append(" ");
        writer.append(name);
        writer.append("=\"");
        // Booleans are written as digits, so true gives name="1".
        writer.appendInt(p_val ? 1 : 0);
        writer.append("\"");
    }

    public static void writeIntAttr(ByteBuffer writer, String name, int p_val)
    {
        writer.append(" ");
        writer.append(name);
        writer.append("=\"");
        writer.appendInt(p_val);
        writer.append("\"");
    }

    public static void writeAttr(ByteBuffer writer, String name, String val)
    {
        // A null value writes nothing, so the attribute is left out of the element.
        if (val != null) {
            writer.append(" ");
            writer.append(name);
            writer.append("=\"");
            writer.append(escape(val));
            writer.append("\"");
        }
    }

    private static String escape(String val)
    {
        if (val == null) return null;
        StringBuffer sb = new StringBuffer(val.length());
        for (int i = 0; i < val.length(); ++i) {
            char c = val.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void writeBase64Attr(ByteBuffer writer, String name, String val)
    {
        if (val != null) {
            writer.append(" ");
            writer.append(name);
            writer.append("=\"");
            // The value is converted to UTF-8 bytes and passed to Codec.encode, and the result is
            // appended without escaping.
            byte[] valueBytes = RuntimeUtils.toBytes(val, "UTF-8");
            writer.append(Codec.encode(valueBytes, 0, valueBytes.length));
            writer.append("\"");
        }
    }

    public static void writeElement(ByteBuffer writer, String name, String val)
    {
        // Null and empty values both give a self-closing tag such as <ea/>, so a reader cannot
        // tell the two apart.
        if (val == null || "".equals(val)) {
            writer.append("<").append(name).append("/>");
        } else {
            writer.append("<").append(name).append(">").append(escape(val)).append("</").append(name).append(">");
        }
    }

    public static void writeBase64Element(ByteBuffer writer, String name, String p_val)
    {
        if (p_val == null || "".equals(p_val)) {
            writer.append("<").append(name).append("/>");
        } else {
            byte[] valueBytes = RuntimeUtils.toBytes(p_val, "UTF-8");
            String encoded = (Codec.encode(valueBytes, 0, valueBytes.length));
            // cs holds the length of the encoded string, not of the original text or its bytes.
            writer.append("<").append(name).append(" cs=\"").appendInt(encoded.length()).append("\">")
                  .append(encoded).append("</").append(name).append(">");
        }
    }

    public XmlWriter(MailEntry owner, Object p_val)
    {
        this.owner = owner;
        this.value = p_val;
    }
}
