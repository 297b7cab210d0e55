/*
 * Inflates a zlib stream read from source. The jzlib InflaterInputStream is created on the first
 * read, and any IOException it raises is rethrown as InflateException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.InflaterInputStream;

/** Reads and inflates a zlib stream; any inflate failure is raised as InflateException. */
public final class InflateInputStream extends InputStream {
	private final InputStream source;
	private InflaterInputStream in;

	public InflateInputStream(InputStream source) {
		this.source = source;
	}

	public final void setMode(int mode) {
	}

	public final int read() throws IOException {
		byte[] b = new byte[1];
		// The byte is returned as a value from 0 to 255, or -1 at the end of the stream.
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		try {
			if (in == null) {
				in = new InflaterInputStream(source);
			}
			return in.read(b, off, len);
		} catch (IOException e) {
			throw new InflateException(e.getMessage());
		}
	}

	public final void close() throws IOException {
		source.close();
	}
}
