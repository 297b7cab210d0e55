/*
 * Holds a non-negative integer as 16-bit digits, lowest first, and supports parsing, multiplying,
 * taking a remainder, raising to a power modulo a number, and printing in decimal. Every result
 * passes through the private constructor, which trims high zero digits, so zero has an empty digit
 * array. modPow is built on multiply and mod.
 */
package unnamed;

/** Non-negative arbitrary precision integer, little-endian base 65536 digits. */
public final class BigNumber {
	private int[] mag;

	private BigNumber(int[] mag) {
		this.mag = mag;
		normalize();
	}

	public BigNumber(String text) {
		this(text, 10);
	}

	public BigNumber(String text, int radix) {
		// Three decimal characters stay below 65536, so in radix 10 this many digits hold the
		// value. Each character multiplies the whole array by the radix and adds its digit, so
		// "123" builds 1, then 12, then 123.
		mag = new int[text.length() / 3 + 1];
		for (int i = 0; i < text.length(); i++) {
			int carry = Character.digit(text.charAt(i), radix);
			if (carry < 0) {
				throw new NumberFormatException(text);
			}
			for (int j = 0; j < mag.length; j++) {
				int t = mag[j] * radix + carry;
				mag[j] = t & 0xffff;
				carry = t >>> 16;
			}
		}
		normalize();
	}

	public final BigNumber normalize() {
		int n = mag.length;
		while (n > 0 && mag[n - 1] == 0) {
			n--;
		}
		if (n != mag.length) {
			int[] t = new int[n];
			System.arraycopy(mag, 0, t, 0, n);
			mag = t;
		}
		return this;
	}

	public final BigNumber multiply(BigNumber other) {
		int[] b = other.mag;
		int[] r = new int[mag.length + b.length];
		for (int i = 0; i < mag.length; i++) {
			long carry = 0;
			for (int j = 0; j < b.length; j++) {
				// A long carry holds a digit product plus the running sum without overflow; each
				// position keeps only the low 16 bits.
				carry += (long) mag[i] * b[j] + r[i + j];
				r[i + j] = (int) (carry & 0xffff);
				carry >>>= 16;
			}
			r[i + b.length] = (int) carry;
		}
		return new BigNumber(r);
	}

	public final BigNumber mod(BigNumber m) {
		// Divides by shifting in one bit at a time and subtracting. The spare digit holds the
		// shifted remainder, which can reach twice m before m is subtracted.
		int[] r = new int[m.mag.length + 1];
		for (int bit = (mag.length << 4) - 1; bit >= 0; bit--) {
			int carry = (mag[bit >> 4] >>> (bit & 15)) & 1;
			for (int i = 0; i < r.length; i++) {
				int t = (r[i] << 1) | carry;
				r[i] = t & 0xffff;
				carry = t >>> 16;
			}
			if (compare(r, m.mag) >= 0) {
				int borrow = 0;
				for (int i = 0; i < r.length; i++) {
					int t = r[i] - (i < m.mag.length ? m.mag[i] : 0) - borrow;
					r[i] = t & 0xffff;
					borrow = t < 0 ? 1 : 0;
				}
			}
		}
		return new BigNumber(r);
	}

	public final BigNumber modPow(BigNumber exponent, BigNumber m) {
		BigNumber base = mod(m);
		BigNumber r = new BigNumber(new int[] { 1 }).mod(m);
		// Squares r for every exponent bit from the top, leading zero bits included, and
		// multiplies by the base where the bit is set. For 3^5 mod 7, r becomes 3, then 2, then 5.
		for (int bit = (exponent.mag.length << 4) - 1; bit >= 0; bit--) {
			r = r.multiply(r).mod(m);
			if (((exponent.mag[bit >> 4] >>> (bit & 15)) & 1) != 0) {
				r = r.multiply(base).mod(m);
			}
		}
		return r;
	}

	private static int compare(int[] a, int[] b) {
		// Missing high digits count as zero, so arrays of different lengths compare by value.
		for (int i = Math.max(a.length, b.length) - 1; i >= 0; i--) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	public final String toString() {
		int[] t = new int[mag.length];
		System.arraycopy(mag, 0, t, 0, t.length);
		StringBuffer sb = new StringBuffer();
		int n = t.length;
		// Divides a copy by 10 from the top digit down and prepends each remainder; the do loop
		// makes zero print as "0".
		do {
			int rem = 0;
			for (int i = n - 1; i >= 0; i--) {
				int cur = (rem << 16) | t[i];
				t[i] = cur / 10;
				rem = cur % 10;
			}
			sb.insert(0, (char) ('0' + rem));
			while (n > 0 && t[n - 1] == 0) {
				n--;
			}
		} while (n > 0);
		return sb.toString();
	}
}
