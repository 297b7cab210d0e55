/*
 * Forwards writes to the wrapped stream and adds each written byte count to the connection's
 * bytesOut, which feeds the upload traffic totals.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written to the specified stream.
 */
public final class CountingOutputStream extends OutputStream {

    /**
     * Original stream.
     */
    private final OutputStream out;
    private final PushConnection connection;

    public CountingOutputStream(OutputStream out, PushConnection connection) {
        this.connection = connection;
        this.out = out;
    }

    public final void write(int i1) throws IOException {
        out.write(i1);
        connection.bytesOut++;
    }

    public final void write(byte[] a1) throws IOException {
        // Delegates to the ranged write so the bytes are counted once.
        write(a1, 0, a1.length);
    }

    public final void write(byte[] a1, int b1, int c1) throws IOException {
        out.write(a1, b1, c1);
        // Bytes are counted only after the underlying write returns, so a write that throws adds
        // nothing.
        connection.bytesOut += c1;
    }

    public final void flush() throws IOException {
        out.flush();
    }

    public final void close() throws IOException {
        out.close();
    }
}
