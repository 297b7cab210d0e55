package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A growable byte array written as an output stream; buffer holds count valid bytes.
 */
public class ByteBuffer extends OutputStream {
    public byte[] buffer;
    public int count;

    public ByteBuffer() {
        this(256);
    }

    public ByteBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    /**
     * Uses the array as given rather than a copy; it stays shared until a write needs more room.
     */
    public ByteBuffer(byte[] data) {
        buffer = data;
        count = data.length;
    }

    public final void ensureCapacity(int capacity) {
        if (capacity > buffer.length) {
            // Growth at least doubles the array. For example, length 256 needing 300 grows to 512.
            byte[] b = new byte[Math.max(capacity, buffer.length * 2)];
            System.arraycopy(buffer, 0, b, 0, count);
            buffer = b;
        }
    }

    public final void write(int b) {
        ensureCapacity(count + 1);
        buffer[count++] = (byte) b;
    }

    public final void write(byte[] b, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    /**
     * Appends everything the stream has left.
     */
    public final void fill(InputStream in) throws IOException {
        // The read loop keeps at least 1024 bytes free before each read, and count advances by
        // each read until -1.
        for (int n; ; count += n) {
            ensureCapacity(count + 1024);
            if ((n = in.read(buffer, count, buffer.length - count)) < 0) {
                return;
            }
        }
    }

    public final int size() {
        return count;
    }

    public final ByteBuffer append(String s) {
        // Strings are stored as UTF-8 bytes.
        byte[] b = RuntimeUtils.toBytes(s, "UTF-8");
        write(b, 0, b.length);
        return this;
    }

    public final ByteBuffer appendInt(int i) {
        return append(String.valueOf(i));
    }

    /**
     * Read position of flushTo.
     */
    public int offset;

    public final void rewind() {
        offset = 0;
    }

    /**
     * Writes up to max bytes from offset on; true once everything up to count is written.
     */
    public final boolean flushTo(OutputStream out, int max) throws IOException {
        // offset is cleared only by rewind; reset clears count but leaves offset.
        int n = Math.min(max, count - offset);
        out.write(buffer, offset, n);
        offset += n;
        return offset >= count;
    }

    /**
     * Appends one read of the stream; returns its count, or -1 at the end.
     */
    public final int readFrom(InputStream in) throws IOException {
        ensureCapacity(count + 1024);
        int n = in.read(buffer, count, buffer.length - count);
        // A -1 at the end of the stream leaves count unchanged.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public final void reset() {
        count = 0;
    }

    public final void setData(byte[] data) {
        buffer = data;
        count = data.length;
    }

    public final byte[] toByteArray() {
        byte[] b = new byte[count];
        System.arraycopy(buffer, 0, b, 0, count);
        return b;
    }
}
