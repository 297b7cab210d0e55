/*
 * Compresses the bytes written to it with a jzlib DeflaterOutputStream over the target at the
 * given compression level. Every IOException, from the constructor, write, finish, flush or close,
 * is rethrown as a RuntimeException that carries only the message.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;

/** Deflates into a zlib stream; meant for in-memory targets, so I/O failures are unchecked. */
public final class DeflateOutputStream extends OutputStream {
	private DeflaterOutputStream out;

	public DeflateOutputStream(OutputStream target, int level) {
		try {
			out = new DeflaterOutputStream(target, new Deflater(level));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Any nonzero value turns on sync flushing on the wrapped stream, and zero turns it off.
	 */
	public final void setStrategy(int flushMode) {
		out.setSyncFlush(flushMode != 0);
	}

	public final void write(int b) {
		// A single byte goes through the array write, so only one path reaches the deflater.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public final void write(byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public final void finish() {
		try {
			out.finish();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public final void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public final void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
