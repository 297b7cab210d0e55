/*
 * Turns each byte into two lowercase hex digits, high nibble first, so the output is twice as long
 * as the input.
 */
package unnamed;

/** Lowercase hexadecimal digits and encoding. */
public final class Hex {
	public static final byte[] DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static byte[] encode(byte[] data) {
		byte[] out = new byte[data.length << 1];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift keeps a negative byte from giving a negative index.
			out[i << 1] = DIGITS[(data[i] >> 4) & 0xf];
			out[(i << 1) + 1] = DIGITS[data[i] & 0xf];
		}
		return out;
	}
}
