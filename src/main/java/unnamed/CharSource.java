/*
 * Collects text in a char array whose first length chars are the content. append grows the array
 * to twice its size or to the needed size, whichever is larger.
 */
package unnamed;

/**
 * A growable character buffer for building markup; appendValue escapes what it adds.
 */
public final class CharSource {
    public char[] buffer;
    public int length;

    public CharSource() {
        buffer = new char[64];
    }

    public CharSource(String s) {
        // The array is exactly the string's size, so the first later append regrows it.
        buffer = s.toCharArray();
        length = buffer.length;
    }

    public final CharSource append(String s) {
        int n = s.length();
        if (length + n > buffer.length) {
            buffer = RuntimeUtils.resizeCharArray(buffer, Math.max(buffer.length * 2, length + n));
        }
        s.getChars(0, n, buffer, length);
        length += n;
        return this;
    }

    public final CharSource appendValue(String s) {
        return ImageTools.escapeXml(this, s);
    }

    public final char charAt(int i) {
        // Callers keep i below length; array entries past it are not part of the text.
        return buffer[i];
    }

    public final void getChars(int start, int end, char[] dst, int dstStart) {
        System.arraycopy(buffer, start, dst, dstStart, end - start);
    }

    public final String substring(int start, int end) {
        return new String(buffer, start, end - start);
    }

    public final int length() {
        return length;
    }

    public final String toString() {
        return new String(buffer, 0, length);
    }
}
