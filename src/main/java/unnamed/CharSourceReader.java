/*
 * Reads a CharSource's content from a running position, straight from its array, so text appended
 * after the reader was made is still read. close leaves the source untouched.
 */
package unnamed;

import java.io.Reader;

/**
 * Reads the characters of a CharSource.
 */
public final class CharSourceReader extends Reader {
    private CharSource source;
    private int pos;

    public CharSourceReader(CharSource source) {
        this.source = source;
    }

    public final int read(char[] buf, int off, int len) {
        int n = Math.min(len, source.length - pos);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(source.buffer, pos, buf, off, n);
        pos += n;
        return n;
    }

    public final void close() {
    }
}
