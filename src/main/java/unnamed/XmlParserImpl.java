/*
 * Pull parser that reads characters through a 512-char buffer with one-character lookahead,
 * counting offset, line and column. nextToken picks the token from what follows '<': end tag,
 * processing instruction, comment, CDATA, other declaration or start tag, with anything else read
 * as text; the codes follow the XmlPull numbering. Depth rises at a start tag and drops at the
 * start of the call after an end tag, so an end tag reports the same depth as its start tag. A
 * self-closing tag yields a start tag and, on the next call, an end tag with the same name. Tag
 * names are not matched against each other.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A small lenient pull parser for protocol XML and HTML; entities are decoded into the text tokens.
 */
public final class XmlParserImpl implements XmlPullParser {
    private Reader reader;
    private final char[] buf = new char[512];
    /**
     * bufPos and bufLen bound the unread part of buf; peek refills when they meet.
     */
    private int bufPos;
    private int bufLen;
    private int position;
    private int line;
    private int column;
    private int type;
    private int depth;
    private boolean emptyTag;
    /**
     * Set after an end tag so depth is decremented on the next call, not while the end tag is
     * current.
     */
    private boolean popDepth;
    private String name;
    private String text;
    /**
     * Grown by doubling in readStartTag when a tag has more than the current capacity.
     */
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];
    private int attrCount;
    /**
     * Shared scratch for text, attribute values and readUntil; callers clear it before use.
     */
    private final StringBuffer sb = new StringBuffer();

    /**
     * Resets every position and token field so one parser can be reused for a new input.
     */
    public void setInput(Reader in) {
        reader = in;
        bufPos = bufLen = position = column = depth = attrCount = type = 0;
        line = 1;
        emptyTag = popDepth = false;
        name = text = null;
    }

    public void setInput(InputStream in, String encoding) {
        Reader r;
        try {
            r = new InputStreamReader(in, encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException e) {
            r = new InputStreamReader(in);
        }
        setInput(r);
    }

    public int getEventType() {
        return type;
    }

    public String getPositionDescription() {
        return "@" + line + ":" + column;
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }

    /**
     * Characters consumed so far, that is the offset just after the current token.
     */
    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getDepth() {
        return depth;
    }

    public int getAttributeCount() {
        return attrCount;
    }

    public String getAttributeName(int i) {
        return attrNames[i];
    }

    public String getAttributeValue(int i) {
        return attrValues[i];
    }

    public String getAttributeValue(String n) {
        for (int i = 0; i < attrCount; i++) {
            if (attrNames[i].equals(n)) {
                return attrValues[i];
            }
        }
        return null;
    }

    public String getAttributeOrDefault(String n) {
        String v = getAttributeValue(n);
        return v == null ? "" : v;
    }

    /**
     * Returns START_TAG, END_TAG, TEXT or END_DOCUMENT; comments, declarations and whitespace
     * outside the root are skipped.
     */
    public int next() {
        while (true) {
            int t = nextToken();
            // CDATA (5) is returned as TEXT (4), with type updated so getEventType agrees; codes
            // above 5 are skipped.
            if (t == 5) {
                return type = 4;
            }
            if (t <= 4) {
                return t;
            }
        }
    }

    public int nextToken() {
        if (popDepth) {
            depth--;
            popDepth = false;
        }
        attrCount = 0;
        text = null;
        // Second half of a self-closing tag: name is left as it was, and depth drops on the next
        // call.
        if (emptyTag) {
            emptyTag = false;
            popDepth = true;
            return type = 3;
        }
        name = null;
        int c = peek();
        if (c < 0) {
            return type = 1;
        }
        sb.setLength(0);
        if (c == '<') {
            read();
            c = peek();
            if (c == '/') {
                read();
                name = readName();
                skipTo('>');
                popDepth = true;
                return type = 3;
            }
            if (c == '?') {
                read();
                return token(8, "?>");
            }
            if (c == '!') {
                read();
                c = read();
                if (c == '-' && peek() == '-') {
                    read();
                    return token(9, "-->");
                }
                // "<![" skips through the next '[' (the "CDATA[" part) and then reads the content
                // up to "]]>".
                if (c == '[') {
                    readUntil("[");
                    sb.setLength(0);
                    return token(5, "]]>");
                }
                // The character after "<!" is kept and the rest read up to the first '>'.
                sb.append((char) c);
                return token(10, ">");
            }
            // Only a letter, '_' or ':' after '<' starts a tag.
            if (c >= 0 && (Character.isLowerCase((char) c) || Character.isUpperCase((char) c) || c == '_' || c == ':')) {
                readStartTag();
                depth++;
                return type = 2;
            }
            // A '<' that starts no markup stays as literal text, as in "a < b".
            sb.append('<');
        }
        // white starts false when a literal '<' was already added.
        boolean white = sb.length() == 0;
        while ((c = peek()) >= 0 && c != '<') {
            read();
            if (c == '&') {
                readEntity();
                white = false;
            } else {
                sb.append((char) c);
                white &= c <= ' ';
            }
        }
        text = sb.toString();
        // Whitespace-only text outside the root (depth 0) is type 7, which next skips; inside
        // elements it stays TEXT.
        return type = white && depth <= 0 ? 7 : 4;
    }

    private int token(int t, String end) {
        text = readUntil(end);
        return type = t;
    }

    /**
     * Reads attributes until '>' or "/>"; end of input ends the tag quietly. A stray character
     * that is not a name is skipped.
     */
    private void readStartTag() {
        name = readName();
        while (true) {
            skipSpace();
            int c = peek();
            if (c < 0) {
                return;
            }
            if (c == '>') {
                read();
                return;
            }
            if (c == '/') {
                read();
                if (peek() == '>') {
                    read();
                    emptyTag = true;
                    return;
                }
                continue;
            }
            String n = readName();
            if (n.length() == 0) {
                read();
                continue;
            }
            // An attribute with no '=' takes its own name as value, as HTML "checked" does.
            String v = n;
            skipSpace();
            if (peek() == '=') {
                read();
                skipSpace();
                sb.setLength(0);
                int q = peek();
                if (q == '"' || q == '\'') {
                    read();
                    while ((c = read()) >= 0 && c != q) {
                        if (c == '&') {
                            readEntity();
                        } else {
                            sb.append((char) c);
                        }
                    }
                } else {
                    // Unquoted values end at whitespace or '>'.
                    while ((c = peek()) > ' ' && c != '>') {
                        read();
                        if (c == '&') {
                            readEntity();
                        } else {
                            sb.append((char) c);
                        }
                    }
                }
                v = sb.toString();
            }
            if (attrCount == attrNames.length) {
                String[] a = new String[attrCount * 2];
                System.arraycopy(attrNames, 0, a, 0, attrCount);
                attrNames = a;
                a = new String[attrCount * 2];
                System.arraycopy(attrValues, 0, a, 0, attrCount);
                attrValues = a;
            }
            attrNames[attrCount] = n;
            attrValues[attrCount++] = v;
        }
    }

    /**
     * Stops at whitespace, '>', '/', '=', '<' or end of input; may return "".
     */
    private String readName() {
        StringBuffer n = new StringBuffer();
        int c;
        while ((c = peek()) > ' ' && c != '>' && c != '/' && c != '=' && c != '<') {
            n.append((char) read());
        }
        return n.toString();
    }

    /**
     * Decodes the entity after an already read '&' into sb; an unknown one is kept as written.
     */
    private void readEntity() {
        // Reads at most nine characters after '&'. Example: "&amp;" gives '&', "&#65;" gives char
        // 65, "&#x41;" the same via base 16.
        int start = sb.length();
        sb.append('&');
        int c;
        while ((c = peek()) >= 0 && sb.length() - start < 10
                && (c == '#' || Character.isDigit((char) c) || Character.isLowerCase((char) c) || Character.isUpperCase((char) c))) {
            sb.append((char) read());
        }
        // Without a closing ';' the entity is left as written.
        if (c != ';') {
            return;
        }
        String e = sb.toString().substring(start + 1);
        int ch = -1;
        if (e.startsWith("#x") || e.startsWith("#X")) {
            ch = parseCode(e.substring(2), 16);
        } else if (e.startsWith("#")) {
            ch = parseCode(e.substring(1), 10);
        } else if (e.equals("lt")) {
            ch = '<';
        } else if (e.equals("gt")) {
            ch = '>';
        } else if (e.equals("amp")) {
            ch = '&';
        } else if (e.equals("quot")) {
            ch = '"';
        } else if (e.equals("apos")) {
            ch = '\'';
        } else if (e.equals("nbsp")) {
            ch = 160;
        }
        // Only a recognised entity consumes the ';' and replaces "&name" with the character; an
        // unknown one keeps "&name" and its ';' is then read as ordinary text.
        if (ch >= 0) {
            read();
            sb.setLength(start);
            sb.append((char) ch);
        }
    }

    /**
     * Malformed numbers give -1 so the entity is kept as written.
     */
    private static int parseCode(String s, int radix) {
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Appends to whatever sb already holds, strips the end marker and returns the whole buffer;
     * without the marker it reads to end of input. endsWith is tested only when the last character
     * matches.
     */
    private String readUntil(String end) {
        int n = end.length();
        int c;
        while ((c = read()) >= 0) {
            sb.append((char) c);
            int len = sb.length();
            if (len >= n && c == end.charAt(n - 1) && sb.toString().endsWith(end)) {
                sb.setLength(len - n);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Skips the rest of an end tag, including anything before its '>'.
     */
    private void skipTo(char end) {
        int c;
        while ((c = read()) >= 0 && c != end) {
        }
    }

    private void skipSpace() {
        int c;
        while ((c = peek()) >= 0 && c <= ' ') {
            read();
        }
    }

    private int peek() {
        if (bufPos == bufLen) {
            try {
                bufLen = reader.read(buf, 0, buf.length);
            } catch (IOException e) {
                // IOException is rethrown unchecked because next and nextToken declare no
                // exceptions.
                throw new RuntimeException(e.toString());
            }
            bufPos = 0;
            // A read of 0 or -1 characters is treated as end of input.
            if (bufLen <= 0) {
                bufLen = 0;
                return -1;
            }
        }
        return buf[bufPos];
    }

    private int read() {
        int c = peek();
        if (c >= 0) {
            bufPos++;
            position++;
            // Lines count from 1; the column resets to 0 after each newline.
            if (c == '\n') {
                line++;
                column = 0;
            } else {
                column++;
            }
        }
        return c;
    }
}
