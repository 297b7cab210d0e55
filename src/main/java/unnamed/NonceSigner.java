/*
 * Builds a session key in three steps. The constructor hashes a secret with MD5 to get a base
 * reduced mod 197. generateNonces picks three random exponents and returns the base raised to each
 * one. sign raises three peer values to those same exponents and hashes the product into a
 * KeyHolder. generateNonces must run before sign, or values 1 to 3 are still null.
 */
package unnamed;

import java.util.Random;

public final class NonceSigner {
	/**
	 * Only the most recent secret's base is cached and shared by all instances; a different secret
	 * recomputes the base and replaces the cache.
	 */
	private static BigNumber cachedKey;
	private static String cachedSecret;
	private static final Random random = new Random();
	private static BigNumber modulus = new BigNumber("197");
	private final BigNumber[] values = new BigNumber[4];

	public NonceSigner(String rootValue) {
		String secret = rootValue;
		if (!secret.equals(cachedSecret)) {
			Md5Digest digester = new Md5Digest(
					RuntimeUtils.toBytes(secret, "UTF-8"));
			byte[] result = digester.digest();
			this.values[0] = new BigNumber(Md5Digest.toHex(result), 16)
					.normalize().mod(modulus);
			cachedKey = this.values[0];
			cachedSecret = secret;
		} else {
			this.values[0] = cachedKey;
		}
	}

	public final String[] generateNonces() {
		this.values[1] = new BigNumber(String.valueOf(Math.abs(random.nextLong())));
		this.values[2] = new BigNumber(String.valueOf(Math.abs(random.nextLong())));
		this.values[3] = new BigNumber(String.valueOf(Math.abs(random.nextLong())));
		return new String[] {
				this.values[0].modPow(this.values[1], modulus).toString(),
				this.values[0].modPow(this.values[2], modulus).toString(),
				this.values[0].modPow(this.values[3], modulus).toString()
		};
	}

	public final KeyHolder sign(String left, String middle, String right) {
		BigNumber a = new BigNumber(left).modPow(this.values[1], modulus);
		BigNumber b = new BigNumber(middle).modPow(this.values[2], modulus);
		BigNumber c = new BigNumber(right).modPow(this.values[3], modulus);
		// The product is not reduced mod modulus, so its full decimal string is what gets hashed.
		BigNumber result = a.multiply(b).multiply(c);
		Md5Digest digester = new Md5Digest(
				RuntimeUtils.toBytes(result.toString(), "UTF-8"));
		byte[] h = digester.digest();
		return new KeyHolder(Hex.encode(h), 16, 16);
	}
}
