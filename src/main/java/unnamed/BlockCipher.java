/*
 * Runs XXTEA on four big-endian 32-bit words. init must set the key and the direction before
 * encryptBlock, which both encrypts and decrypts. The v array is reused on every call.
 */
package unnamed;

/** XXTEA over one 16-byte block with a 16-byte key; encryptBlock runs in the direction given to init. */
public final class BlockCipher {
	private static final int DELTA = 0x9e3779b9;
	private final int[] key = new int[4];
	private final int[] v = new int[4];
	private boolean encrypting;

	public static int getBlockSize() {
		return 16;
	}

	public static void reset() {
	}

	public final void init(boolean encrypt, byte[] keyBytes) {
		this.encrypting = encrypt;
		for (int i = 0; i < 4; i++) {
			key[i] = toInt(keyBytes, i << 2);
		}
	}

	public final int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		for (int i = 0; i < 4; i++) {
			v[i] = toInt(in, inOff + (i << 2));
		}
		// 19 is 6 + 52/4, the XXTEA round count for four words.
		int rounds = 19;
		if (encrypting) {
			int sum = 0;
			int z = v[3];
			while (rounds-- > 0) {
				sum += DELTA;
				int e = (sum >>> 2) & 3;
				for (int p = 0; p < 4; p++) {
					int y = v[(p + 1) & 3];
					z = v[p] += mx(sum, y, z, p, e);
				}
			}
		} else {
			// Decryption starts the sum where the encrypt loop ended, then walks the words and the
			// rounds in reverse.
			int sum = rounds * DELTA;
			int y = v[0];
			while (rounds-- > 0) {
				int e = (sum >>> 2) & 3;
				for (int p = 3; p >= 0; p--) {
					int z = v[(p + 3) & 3];
					y = v[p] -= mx(sum, y, z, p, e);
				}
				sum -= DELTA;
			}
		}
		for (int i = 0; i < 4; i++) {
			int x = v[i];
			int o = outOff + (i << 2);
			// Words are written big-endian, matching the order toInt reads.
			out[o] = (byte) (x >>> 24);
			out[o + 1] = (byte) (x >>> 16);
			out[o + 2] = (byte) (x >>> 8);
			out[o + 3] = (byte) x;
		}
		return 16;
	}

	private int mx(int sum, int y, int z, int p, int e) {
		// The key word is chosen by position and by two bits of the running sum.
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (key[(p & 3) ^ e] ^ z));
	}

	private static int toInt(byte[] b, int off) {
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}
}
