package unnamed;

/** PaddedCipher under the update/finish names used by EncodingOutputStream. */
public final class BlockEncryptor extends PaddedCipher {
	public BlockEncryptor(CbcMode mode) {
		super(mode);
	}

	public final int update(byte[] in, int inOff, int len, byte[] out, int outOff) {
		return processBytes(in, inOff, len, out, outOff);
	}

	public final int finish(byte[] out, int outOff) {
		return doFinal(out, outOff);
	}
}
