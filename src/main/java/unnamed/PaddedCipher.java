/*
 * Collects input in a 16-byte buffer and hands only full blocks to the CbcMode. The last full
 * block is held back until more input or doFinal arrives. init sets the direction on both this
 * object and the mode, and must run before any processing.
 */
package unnamed;

/** Buffers a CbcMode into whole blocks with PKCS#7 padding; doFinal resets for the next message. */
public class PaddedCipher {
	private final CbcMode mode;
	private final byte[] buf = new byte[16];
	private int bufOff;
	private boolean encrypting;

	public PaddedCipher(CbcMode mode) {
		this.mode = mode;
	}

	public final void init(boolean encrypt, KeyHolder keys) {
		this.encrypting = encrypt;
		mode.encrypting = encrypt;
		mode.cipher.init(encrypt, keys.key);
		reset();
	}

	public final void reset() {
		bufOff = 0;
		mode.reset();
	}

	public final int getOutputSize(int len) {
		int total = len + bufOff;
		// Encryption rounds up to the next multiple of 16 and always adds at least one pad byte,
		// so 20 bytes give 32 and 32 bytes give 48.
		return encrypting ? total - total % 16 + 16 : total;
	}

	public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
		int n = 0;
		while (len > 0) {
			// A full block is flushed only when more input follows. On decryption this leaves the
			// last block for doFinal to unpad.
			if (bufOff == 16) {
				n += mode.process(buf, 0, out, outOff + n);
				bufOff = 0;
			}
			int c = Math.min(len, 16 - bufOff);
			System.arraycopy(in, inOff, buf, bufOff, c);
			bufOff += c;
			inOff += c;
			len -= c;
		}
		return n;
	}

	public final int doFinal(byte[] out, int outOff) {
		int n = 0;
		if (encrypting) {
			if (bufOff == 16) {
				n = mode.process(buf, 0, out, outOff);
				bufOff = 0;
			}
			// The pad value is between 1 and 16. For example, 5 bytes left are followed by 11
			// bytes of value 11.
			byte pad = (byte) (16 - bufOff);
			while (bufOff < 16) {
				buf[bufOff++] = pad;
			}
			n += mode.process(buf, 0, out, outOff + n);
		} else if (bufOff == 16) {
			mode.process(buf, 0, buf, 0);
			int pad = buf[15] & 0xff;
			// A last byte of 4 keeps 12 bytes, and a last byte outside 1 to 16 keeps all 16.
			n = pad >= 1 && pad <= 16 ? 16 - pad : 16;
			System.arraycopy(buf, 0, out, outOff, n);
		}
		reset();
		return n;
	}
}
