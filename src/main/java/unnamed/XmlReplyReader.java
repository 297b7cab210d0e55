package unnamed;

import java.io.IOException;

/**
 * Reads a protocol reply element by element over a pull parser, skipping text between tags.
 */
public final class XmlReplyReader {
    /**
     * The parser is positioned by the caller; every method here reads or moves this one parser.
     */
    private final XmlPullParser parser;

    public XmlReplyReader(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * An RMS record holding an empty list: the int count 0.
     */
    public static ByteBuffer createEmpty() {
        // Four zero bytes read as the int 0 in either byte order.
        return new ByteBuffer(new byte[4]);
    }

    /**
     * Moves to the first start tag, the reply element.
     */
    public void init() {
        // Stops on the first start tag, or at end of document when the reply has no element.
        // next() never returns text, so the loop can't stall on it.
        while (parser.getEventType() != 2 && next() != 1) {
        }
    }

    /**
     * Moves to the next start tag, end tag or end of document and returns its type.
     */
    public int next() {
        int t;
        // Event 4 is XmlPullParser text: text between tags is skipped, so callers see only tags
        // and the end of document.
        while ((t = parser.next()) == 4) {
        }
        return t;
    }

    public int getEventType() {
        return parser.getEventType();
    }

    public String getName() {
        return parser.getName();
    }

    public boolean isElement(String name) {
        return parser.getEventType() == 2 && name.equals(parser.getName());
    }

    public String getAttribute(String name) {
        return parser.getEventType() == 2 ? parser.getAttributeValue(name) : null;
    }

    public String getAttribute(String name, String def) {
        String v = getAttribute(name);
        return v == null ? def : v;
    }

    public int getIntAttribute(String name, int def) {
        return RuntimeUtils.parseInt(getAttribute(name), def);
    }

    public long getLongAttribute(String name, long def) {
        return RuntimeUtils.parseLong(getAttribute(name), def);
    }

    /**
     * The text of the current element, leaving the parser on its end tag; "" when there is none.
     */
    public String getText() {
        int t = parser.getEventType();
        if (t == 4) {
            return parser.getText();
        }
        if (t != 2) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int d = parser.getDepth();
        // Runs to the end tag at this element's own depth, since end tags of nested children sit
        // deeper. Only text directly inside the element is kept, and a child's text is dropped.
        while ((t = parser.next()) != 1 && (t != 3 || parser.getDepth() > d)) {
            if (t == 4 && parser.getDepth() == d) {
                sb.append(parser.getText());
            }
        }
        return sb.toString();
    }

    /**
     * If the current element is the named one, returns its text and moves past it; else "".
     */
    public String readText(String name) {
        if (!isElement(name)) {
            return "";
        }
        String s = getText();
        // getText left the parser on the end tag; this moves to the tag after it.
        next();
        return s;
    }

    /**
     * As readText, but text marked with a cs attribute is Base64 of UTF-8 and is decoded when valid.
     */
    public String readDecodedText(String name) {
        // Read before readText moves off the start tag, where getAttribute returns null.
        boolean encoded = getAttribute("cs") != null;
        String s = readText(name);
        if (encoded && s.length() > 0) {
            try {
                return RuntimeUtils.decodeBytes(Codec.decode(s), "UTF-8");
            } catch (IOException e) {
            }
        }
        // Text that fails to decode is returned as read.
        return s;
    }

    /**
     * Moves to the first child of the current element and returns its text if it is the named
     * one, leaving the parser on that child's end tag.
     */
    public String readChildText(String name) {
        next();
        // If the first child is another element, the parser stays on that child's start tag.
        return isElement(name) ? getText() : "";
    }
}
