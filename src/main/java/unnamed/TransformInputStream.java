/*
 * Turns a line-oriented encoded stream into plain bytes. Chunks are read from the source and
 * base64-decoded four characters at a time into packed. When a chunk ends with a line feed, the
 * collected bytes are run through the padded CBC cipher set up with init(false, key), inflated,
 * and exposed through decoded. Reads are served from decoded until it is drained, then the next
 * line is assembled, and each line's inflated length is added to the connection's bytesDecoded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads line-based data: each line is base64-decoded, decrypted and inflated
 * before being returned.
 */
public final class TransformInputStream extends InputStream {

    /**
     * Becomes false once <code>available</code> of the underlying stream has
     * thrown an exception.
     */
    private static boolean availableSupported = true;

    /**
     * Buffer with decrypted, but not yet inflated, data.
     */
    private ByteBuffer encoded;
    /**
     * Buffer with base64-decoded, but not yet decrypted, data.
     */
    private ByteBuffer packed;
    /**
     * Stream with the inflated data.
     */
    private ByteArrayInputStream decoded;
    /**
     * Temporary buffer holding four base64 chars during decoding.
     */
    private char[] group = new char[4];

    /**
     * Caps each source read at 1024 bytes.
     */
    private byte[] readBuffer = new byte[1024];

    private PaddedCipher codec;
    private InputStream in;

    private final PushConnection connection;

    public TransformInputStream(PushConnection connection, InputStream source, EventHandler l,
                       KeyHolder cipherKey) {
        this.connection = connection;
        encoded = new ByteBuffer();
        this.in = source;
        this.codec = new PaddedCipher(new CbcMode(new BlockCipher()));
        this.codec.init(false, cipherKey);
        // Starts at 10240 bytes; ensureCapacity grows it when a line needs more.
        packed = new ByteBuffer(10240);
    }

    public final void close() throws IOException {
        in.close();
    }

    /**
     * What is left of the current decoded line; 0 at a line end.
     */
    public final int available() {
        return decoded == null ? 0 : decoded.available();
    }

    public final int read() throws IOException {
        byte[] tmp = new byte[1];
        if (read(tmp, 0, 1) == -1) {
            return -1;
        }
        return tmp[0] & 0xFF;
    }

    public final int read(byte[] target, int off, int len) throws IOException {
        // kept across reads so base64 groups may span chunks
        int groupIndex = 0;
        while (decoded == null) {
            int avail;
            if (availableSupported) {
                try {
                    // A zero from available() becomes 1, so read blocks for at least one byte.
                    // Once available() throws, the static flag turns it off for every instance and
                    // full 1024-byte reads are used from then on.
                    avail = Math.min(
                            readBuffer.length, in.available());
                    if (avail == 0) {
                        avail = 1;
                    }
                } catch (Exception t) {
                    availableSupported = false;
                    avail = 1;
                }
            }
            else {
                avail = readBuffer.length;
            }
            int read = in.read(readBuffer, 0, avail);
            if (read == -1) {
                return -1;
            }
            // A trailing line feed ends the current line.
            boolean line = false;
            if (readBuffer[read - 1] == '\n') {
                read--;
                line = true;
            }

            int pos = 0;
            while (pos < read) {
                group[groupIndex++] = (char) readBuffer[pos++];
                if (groupIndex > 3) {
                    packed.ensureCapacity(packed.count + 4);
                    // Each full group of four characters is decoded straight onto the end of
                    // packed, and the codec reports how many bytes it wrote.
                    int written = Codec.decodeGroup(group[0], group[1], group[2],
                                               group[3], packed.buffer, packed.count);
                    packed.count += written;
                    groupIndex = 0;
                }
            }
            // A line with no payload leaves decoded null, so the loop reads on.
            if (line && packed.count != 0 ) {
                encoded.reset();
                int maxLength = codec.getOutputSize(packed.count);
                encoded.ensureCapacity(maxLength);
                // processBytes writes from offset 0 after the reset, and doFinal then adds the
                // final block's bytes after them.
                encoded.count = codec.processBytes(packed.buffer, 0, packed.count,
                                  encoded.buffer, encoded.count);

                encoded.count += codec.doFinal(encoded.buffer, encoded.count);
                // packed is cleared before inflating, so a line that fails to inflate is
                // discarded.
                packed.reset();

                ByteArrayOutputStream boot = new ByteArrayOutputStream();
                try {
                    InflateInputStream inflater = new InflateInputStream(
                        new ByteArrayInputStream(encoded.buffer,
                                                 0, encoded.count));
                    inflater.setMode(3);
                    byte[] buff = new byte[64];
                    int v;

                    while ( ( v = inflater.read(buff, 0, buff.length) ) != -1) {
                        boot.write(buff, 0, v);
                    }

                } catch (InflateException ex) {
                    // The broken line is dropped and the next one is read.
                    continue;
                } catch (Exception t) {
                    // Any other inflate failure surfaces as a plain IOException.
                    throw new IOException();
                }

                byte[] decompressed = boot.toByteArray();
                decoded = new ByteArrayInputStream(decompressed, 0, decompressed.length);
                connection.bytesDecoded += decompressed.length;
            }
        }
        final int result = decoded.read(target, off, len);
        // Dropping a drained buffer makes the next read assemble a new line, so no read spans two
        // lines: a 100-byte line read with len 64 returns 64, then 36.
        if (decoded.available() == 0) {
            decoded = null;
        }
        return result;
    }
}
