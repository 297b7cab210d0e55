package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the stream in lines (terminated by a line feed), buffering up to
 * a line and returning it to the user as needed.
 */
public final class LineInputStream extends InputStream {

    /**
     * Becomes false once <code>available</code> of the underlying stream has
     * thrown an unexpected exception.
     */
    private static boolean availableSupported = true;

    /**
     * Buffer for raw data coming from the underlying stream.
     */
    private ByteBuffer buffer;
    /**
     * Offset inside <code>buffer</code> of the pending line,
     * or <code>-1</code> if there's no current line.
     */
    private int lineStart;
    /**
     * Remaining length of the pending line in <code>buffer</code>.
     */
    private int lineLength;
    /**
     * Position in the <code>buffer</code> to start searching for the next
     * line.
     */
    private int scanPos;

    private InputStream in;
    private byte[] chunk;
    private final PushConnection connection;

    public LineInputStream(InputStream in, PushConnection connection) {
        buffer = new ByteBuffer();
        scanPos = 0;
        lineStart = -1;
        lineLength = -1;
        this.connection = connection;
        this.in = in;
        int dataReadLimit;
        if ((dataReadLimit = RuntimeUtils.getOption(connection.config, (byte) 3)) == -1)
            {
            dataReadLimit = 512;
        }
        // Chunk size is option 3 plus 128, or 512 + 128 = 640 when the option is unset (-1).
        chunk = new byte[dataReadLimit + 128];
    }

    public final long skip(long l1) throws IOException {
        return in.skip(l1);
    }

    /**
     * This reports only what is left of the current line. With no line it claims 1, so callers
     * keep reading.
     */
    public final int available() {
        if (lineStart != -1) {
            return lineLength;
        }
        return 1;
    }

    public final void close() throws IOException {
        in.close();
    }

    public final synchronized void mark(int i1) {
        in.mark(i1);
    }

    public final synchronized void reset() throws IOException {
        in.reset();
    }

    public final boolean markSupported() {
        return in.markSupported();
    }

    public final int read(byte[] target, int off, int len) throws IOException {
        System.currentTimeMillis();
        // Loops until a complete line ending in \n is buffered. A line is never returned in part
        // before its newline arrives.
        while (lineStart == -1) {
            // Searching for line
            final int length = buffer.count;
            int lineEnd;
            if (length - scanPos > 0) {
                // Searching for next \n after scanPos.
                int i;
                // A buffer with no newline leaves scanPos unchanged, so the same bytes are scanned
                // again after more data arrives.
                for (i = scanPos; i < length; i++) {
                    if (buffer.buffer[i] == 0xa) {
                        lineStart = scanPos;
                        lineEnd = i + 1;
                        lineLength = lineEnd - scanPos;
                        scanPos = lineEnd;
                        break;
                    }
                }
                // The buffer resets only when every byte has been consumed, so the offsets of the
                // pending line stay valid.
                if (scanPos >= buffer.count) {
                    // Buffer completely processed
                    buffer.reset();
                    scanPos = 0;
                }
            }

            System.currentTimeMillis();
            if (lineStart == -1) {
                // No complete line yet: read more from the stream.
                int c;
                if (availableSupported) {
                    try {
                        // Bytes that are already available are read without blocking. A count of 0
                        // still requests 1 byte, so read can block for the next byte.
                        c = Math.min(chunk.length, in.available());
                        if (c == 0) {
                            c = 1;
                        }
                    } catch (IOException e) {
                        // Any exception from available is reported as end of stream.
                        return -1;
                    } catch (Exception t) {
                        Log.logInfoArg("handler", "available method throw error " +
                                       t.getClass() + " " + t.getMessage(), null);
                        // This is static: after one failure, every instance reads whole chunks.
                        availableSupported = false;
                        return -1;
                    }
                } else {
                    c = chunk.length;
                }
                System.currentTimeMillis();
                Log.logInfoArg("handler", "avail = " + c, null);
                final int read = in.read(chunk, 0, c);
                Log.logInfoArg("handler", "read = " + read, null);
                if (read != -1) {
                    buffer.write(chunk, 0, read);
                    // Raw bytes are counted as they arrive from the stream.
                    connection.bytesIn += read;
                } else
                    return -1;
            }
        }
        // Never return more bytes than remain in the current line.
        final int read = Math.min(len, lineLength);
        // Consumes the line in steps, so several calls can drain one long line.
        System.arraycopy(buffer.buffer, lineStart, target, off, read);
        lineStart += read;
        lineLength -= read;
        if (lineLength <= 0) {
            lineStart = -1;
        }
        return read;
    }

    public final int read(byte[] a1) throws IOException {
        return read(a1, 0, a1.length);
    }

    public final int read() throws IOException {
        byte[] single;
        if (read(single = new byte[1]) != -1) {
            // The byte is counted again here on top of the raw count in read, so
            // connection.bytesIn grows twice per single-byte read.
            connection.bytesIn++;
            return single[0] & 0xFF;
        }
        return -1;
    }
}
