/*
 * Converts bytes to base64 text and back. decode skips spaces and control characters, accepts '-'
 * and '_' in place of '+' and '/', and tolerates missing padding.
 */
package unnamed;

import java.io.IOException;

/** Base64 encoding and decoding with the standard alphabet and '=' padding. */
public final class Codec {
	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] data, int off, int len) {
		// Every started group of three bytes gives four characters: 4 bytes give (4+2)/3*4 = 8
		// characters, the last two being '='.
		char[] out = new char[(len + 2) / 3 * 4];
		int o = 0;
		for (int end = off + len; off < end; off += 3) {
			int n = end - off;
			int v = (data[off] & 0xff) << 16 | (n > 1 ? (data[off + 1] & 0xff) << 8 : 0)
					| (n > 2 ? data[off + 2] & 0xff : 0);
			out[o++] = ALPHABET[v >> 18];
			out[o++] = ALPHABET[(v >> 12) & 63];
			out[o++] = n > 1 ? ALPHABET[(v >> 6) & 63] : '=';
			out[o++] = n > 2 ? ALPHABET[v & 63] : '=';
		}
		return new String(out);
	}

	public static byte[] decode(String text) throws IOException {
		// Up to three spare bytes cover a trailing unpadded group; the result is then copied down
		// to the o bytes actually written.
		byte[] out = new byte[text.length() / 4 * 3 + 3];
		char[] group = new char[4];
		int g = 0;
		int o = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > ' ') {
				group[g++] = c;
				if (g == 4) {
					o += decodeGroup(group[0], group[1], group[2], group[3], out, o);
					g = 0;
				}
			}
		}
		// Two or three leftover characters decode as if padded; a single leftover character holds
		// no full byte and is dropped.
		if (g > 1) {
			o += decodeGroup(group[0], group[1], g > 2 ? group[2] : '=', '=', out, o);
		}
		byte[] result = new byte[o];
		System.arraycopy(out, 0, result, 0, o);
		return result;
	}

	public static int decodeGroup(char c0, char c1, char c2, char c3, byte[] out, int off) throws IOException {
		int v = value(c0) << 18 | value(c1) << 12;
		out[off] = (byte) (v >> 16);
		// A '=' in third or fourth place ends the group after one or two bytes.
		if (c2 == '=') {
			return 1;
		}
		v |= value(c2) << 6;
		out[off + 1] = (byte) (v >> 8);
		if (c3 == '=') {
			return 2;
		}
		out[off + 2] = (byte) (v | value(c3));
		return 3;
	}

	private static int value(char c) throws IOException {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 26;
		}
		if (c >= '0' && c <= '9') {
			return c - '0' + 52;
		}
		if (c == '+' || c == '-') {
			return 62;
		}
		if (c == '/' || c == '_') {
			return 63;
		}
		throw new IOException("bad base64 char " + c);
	}
}
