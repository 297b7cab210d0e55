/*
 * Turns each write call into one self-contained text frame: the bytes are deflated into inBuffer,
 * encrypted through a padded CBC cipher into outBuffer, encoded with Codec and sent wrapped in x
 * tags. The cipher and both buffers are shared and reset at the start of every write, so calls
 * must not overlap. writeRaw sends bytes untouched.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EncodingOutputStream extends OutputStream {
	private final PushConnection owner;
	private PaddedCipher encoder;
	private ByteBuffer inBuffer;
	private ByteBuffer outBuffer;
	private OutputStream out;

	public EncodingOutputStream(PushConnection owner, OutputStream out, EventHandler eventHandler, KeyHolder keys) {
		this.owner = owner;
		this.out = out;
		// The cipher is keyed once here, and write only resets it, so every frame starts from a
		// fresh cipher state under the same keys.
		this.encoder = new PaddedCipher(new CbcMode(new BlockCipher()));
		this.encoder.init(true, keys);
		this.inBuffer = new ByteBuffer();
		this.outBuffer = new ByteBuffer();
	}

	public final void close() throws IOException {
		out.close();
	}

	public final void write(int b) throws IOException {
		// Even a single byte becomes a complete compressed, encrypted frame.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public final void writeRaw(byte[] data) throws IOException {
		// Raw bytes skip compression, encryption and framing, are added to owner.bytesOut, and are
		// flushed at once.
		owner.bytesOut += data.length;
		out.write(data);
		out.flush();
	}

	// Compresses, encrypts and encodes the data, then writes it wrapped in <x> tags.
	public final void write(byte[] source, int offset, int length) throws IOException {
		owner.retryCount += length;
		this.encoder.reset();
		this.inBuffer.reset();
		this.outBuffer.reset();
		DeflateOutputStream deflater = new DeflateOutputStream(this.inBuffer, 9);
		deflater.setStrategy(3);
		deflater.write(source, offset, length);
		// finish must run before inBuffer.count is read, or the compressed data would be
		// incomplete.
		deflater.finish();
		deflater.close();
		byte[] buf = new byte[32];
		int remaining = this.inBuffer.count;
		int pos = 0;
		System.currentTimeMillis();
		while (remaining > 0) {
			// Feeds the cipher at most 16 bytes per call, so 40 compressed bytes go in as 16, 16
			// and 8, and doFinal then writes the remaining padded output.
			int chunkLength = Math.min(16, remaining);
			int result = this.encoder.processBytes(
					this.inBuffer.buffer, pos,
					chunkLength, buf, 0);
			this.outBuffer.write(buf, 0, result);
			pos += chunkLength;
			remaining -= chunkLength;
		}
		int result = this.encoder.doFinal(buf, 0);
		this.outBuffer.write(buf, 0, result);
		System.currentTimeMillis();
		String text = new StringBuffer().append("<x>").append(Codec.encode(
				this.outBuffer.buffer, 0, this.outBuffer.count)).append("</x> \n").toString();
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	public final void flush() throws IOException {
		out.flush();
	}
}
