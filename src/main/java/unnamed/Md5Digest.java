/*
 * Computes the MD5 hash of the byte array given to the constructor. The constructor feeds the
 * bytes through update, which fills the 64-byte buffer held in an Md5State and runs processBlock
 * on each complete block. digest pads a copy of that state with a 0x80 byte, zeros and the 64-bit
 * bit length, leaving the live state untouched, and caches the padded result in finalState. toHex
 * turns the 16 digest bytes into lowercase hex. Words are read from and written to bytes in
 * little-endian order throughout.
 */
package unnamed;

public final class Md5Digest
{
    /**
     * Indexed by a nibble, 0 to 15, so each entry is one hex character.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Starts as a fresh state, so a null array given to the constructor leaves it as is and digest
     * hashes zero bytes.
     */
    private Md5State state = new Md5State();
    /**
     * Holds the padded state from the last digest call; null means the digest has to be rebuilt,
     * and update resets it to null.
     */
    private Md5State finalState = null;

    /**
     * One 0x80 byte followed by 63 zero bytes; digest takes between 1 and 64 bytes of it.
     */
    private static final byte[] PADDING;

    static
    {
        PADDING = new byte[64];
        PADDING[0] = (byte) 0x80;
    }

    /**
     * Builds 16 little-endian words from the 64 bytes at offset, so bytes 01 02 03 04 give
     * 0x04030201; data must hold offset + 64 bytes. The top byte is not masked because shifting it
     * left by 24 pushes its sign-extension bits out of the int.
     */
    private static void readWords(byte[] data, int offset, int[] words)
    {
        words[0] = ( data[offset] & 0xff) | ((data[offset +  1] & 0xff) << 8) |
            ((data[offset +  2] & 0xff) << 16) | ( data[offset +  3] << 24);

        words[1] = ( data[offset +  4] & 0xff) | ((data[offset +  5] & 0xff) << 8) |
            ((data[offset +  6] & 0xff) << 16) | ( data[offset +  7] << 24);

        words[2] = ( data[offset +  8] & 0xff) | ((data[offset +  9] & 0xff) << 8) |
            ((data[offset + 10] & 0xff) << 16) | ( data[offset + 11] << 24);

        words[3] = ( data[offset + 12] & 0xff) | ((data[offset + 13] & 0xff) << 8) |
            ((data[offset + 14] & 0xff) << 16) | ( data[offset + 15] << 24);

        words[4] = ( data[offset + 16] & 0xff) | ((data[offset + 17] & 0xff) << 8) |
            ((data[offset + 18] & 0xff) << 16) | ( data[offset + 19] << 24);

        words[5] = ( data[offset + 20] & 0xff) | ((data[offset + 21] & 0xff) << 8) |
            ((data[offset + 22] & 0xff) << 16) | ( data[offset + 23] << 24);

        words[6] = ( data[offset + 24] & 0xff) | ((data[offset + 25] & 0xff) << 8) |
            ((data[offset + 26] & 0xff) << 16) | ( data[offset + 27] << 24);

        words[7] = ( data[offset + 28] & 0xff) | ((data[offset + 29] & 0xff) << 8) |
            ((data[offset + 30] & 0xff) << 16) | ( data[offset + 31] << 24);

        words[8] = ( data[offset + 32] & 0xff) | ((data[offset + 33] & 0xff) << 8) |
            ((data[offset + 34] & 0xff) << 16) | ( data[offset + 35] << 24);

        words[9] = ( data[offset + 36] & 0xff) | ((data[offset + 37] & 0xff) << 8) |
            ((data[offset + 38] & 0xff) << 16) | ( data[offset + 39] << 24);

        words[10] = ( data[offset + 40] & 0xff) | ((data[offset + 41] & 0xff) << 8) |
            ((data[offset + 42] & 0xff) << 16) | ( data[offset + 43] << 24);

        words[11] = ( data[offset + 44] & 0xff) | ((data[offset + 45] & 0xff) << 8) |
            ((data[offset + 46] & 0xff) << 16) | ( data[offset + 47] << 24);

        words[12] = ( data[offset + 48] & 0xff) | ((data[offset + 49] & 0xff) << 8) |
            ((data[offset + 50] & 0xff) << 16) | ( data[offset + 51] << 24);

        words[13] = ( data[offset + 52] & 0xff) | ((data[offset + 53] & 0xff) << 8) |
            ((data[offset + 54] & 0xff) << 16) | ( data[offset + 55] << 24);

        words[14] = ( data[offset + 56] & 0xff) | ((data[offset + 57] & 0xff) << 8) |
            ((data[offset + 58] & 0xff) << 16) | ( data[offset + 59] << 24);

        words[15] = ( data[offset + 60] & 0xff) | ((data[offset + 61] & 0xff) << 8) |
            ((data[offset + 62] & 0xff) << 16) | ( data[offset + 63] << 24);
    }

    /**
     * This does the compression function - it takes another 64 bytes and
     * mushes them into the existing state.
     */
    private final void processBlock(Md5State md5State, byte[] data, int offset, int[] words)
    {
        final int s_0 = md5State.state[0];
        final int s_1 = md5State.state[1];
        final int s_2 = md5State.state[2];
        final int s_3 = md5State.state[3];

        readWords(data, offset, words);

        // The four working variables start from the chaining words and are mixed here; the
        // chaining words are only touched by the additions at the end.
        int a = s_0;
        int b = s_1;
        int c = s_2;
        int d = s_3;

        // Round one: each step adds the bit-select function of the other three variables, a
        // message word and a constant, rotates left, then adds the following variable; words go in
        // order 0 to 15 with rotations 7, 12, 17 and 22.
        a += ((b & c) | (~b & d)) + words[0] - 680876936;
        a = ((a << 7) | (a >>> 25)) + b;
        d += ((a & b) | (~a & c)) + words[1] - 389564586;
        d = ((d << 12) | (d >>> 20)) + a;
        c += ((d & a) | (~d & b)) + words[2] + 606105819;
        c = ((c << 17) | (c >>> 15)) + d;
        b += ((c & d) | (~c & a)) + words[3] - 1044525330;
        b = ((b << 22) | (b >>> 10)) + c;
        a += ((b & c) | (~b & d)) + words[4] - 176418897;
        a = ((a << 7) | (a >>> 25)) + b;
        d += ((a & b) | (~a & c)) + words[5] + 1200080426;
        d = ((d << 12) | (d >>> 20)) + a;
        c += ((d & a) | (~d & b)) + words[6] - 1473231341;
        c = ((c << 17) | (c >>> 15)) + d;
        b += ((c & d) | (~c & a)) + words[7] - 45705983;
        b = ((b << 22) | (b >>> 10)) + c;
        a += ((b & c) | (~b & d)) + words[8] + 1770035416;
        a = ((a << 7) | (a >>> 25)) + b;
        d += ((a & b) | (~a & c)) + words[9] - 1958414417;
        d = ((d << 12) | (d >>> 20)) + a;
        c += ((d & a) | (~d & b)) + words[10] - 42063;
        c = ((c << 17) | (c >>> 15)) + d;
        b += ((c & d) | (~c & a)) + words[11] - 1990404162;
        b = ((b << 22) | (b >>> 10)) + c;
        a += ((b & c) | (~b & d)) + words[12] + 1804603682;
        a = ((a << 7) | (a >>> 25)) + b;
        d += ((a & b) | (~a & c)) + words[13] - 40341101;
        d = ((d << 12) | (d >>> 20)) + a;
        c += ((d & a) | (~d & b)) + words[14] - 1502002290;
        c = ((c << 17) | (c >>> 15)) + d;
        b += ((c & d) | (~c & a)) + words[15] + 1236535329;
        b = ((b << 22) | (b >>> 10)) + c;

        // Round two selects with d instead of b and takes words starting at 1 and stepping by 5
        // modulo 16 (1, 6, 11, 0, ...), with rotations 5, 9, 14 and 20.
        a += ((b & d) | (c & ~d)) + words[1] - 165796510;
        a = ((a << 5) | (a >>> 27)) + b;
        d += ((a & c) | (b & ~c)) + words[6] - 1069501632;
        d = ((d << 9) | (d >>> 23)) + a;
        c += ((d & b) | (a & ~b)) + words[11] + 643717713;
        c = ((c << 14) | (c >>> 18)) + d;
        b += ((c & a) | (d & ~a)) + words[0] - 373897302;
        b = ((b << 20) | (b >>> 12)) + c;
        a += ((b & d) | (c & ~d)) + words[5] - 701558691;
        a = ((a << 5) | (a >>> 27)) + b;
        d += ((a & c) | (b & ~c)) + words[10] + 38016083;
        d = ((d << 9) | (d >>> 23)) + a;
        c += ((d & b) | (a & ~b)) + words[15] - 660478335;
        c = ((c << 14) | (c >>> 18)) + d;
        b += ((c & a) | (d & ~a)) + words[4] - 405537848;
        b = ((b << 20) | (b >>> 12)) + c;
        a += ((b & d) | (c & ~d)) + words[9] + 568446438;
        a = ((a << 5) | (a >>> 27)) + b;
        d += ((a & c) | (b & ~c)) + words[14] - 1019803690;
        d = ((d << 9) | (d >>> 23)) + a;
        c += ((d & b) | (a & ~b)) + words[3] - 187363961;
        c = ((c << 14) | (c >>> 18)) + d;
        b += ((c & a) | (d & ~a)) + words[8] + 1163531501;
        b = ((b << 20) | (b >>> 12)) + c;
        a += ((b & d) | (c & ~d)) + words[13] - 1444681467;
        a = ((a << 5) | (a >>> 27)) + b;
        d += ((a & c) | (b & ~c)) + words[2] - 51403784;
        d = ((d << 9) | (d >>> 23)) + a;
        c += ((d & b) | (a & ~b)) + words[7] + 1735328473;
        c = ((c << 14) | (c >>> 18)) + d;
        b += ((c & a) | (d & ~a)) + words[12] - 1926607734;
        b = ((b << 20) | (b >>> 12)) + c;

        // Round three uses the XOR of the other three and takes words starting at 5 and stepping
        // by 3 modulo 16, with rotations 4, 11, 16 and 23.
        a += (b ^ c ^ d) + words[5] - 378558;
        a = ((a << 4) | (a >>> 28)) + b;
        d += (a ^ b ^ c) + words[8] - 2022574463;
        d = ((d << 11) | (d >>> 21)) + a;
        c += (d ^ a ^ b) + words[11] + 1839030562;
        c = ((c << 16) | (c >>> 16)) + d;
        b += (c ^ d ^ a) + words[14] - 35309556;
        b = ((b << 23) | (b >>> 9)) + c;
        a += (b ^ c ^ d) + words[1] - 1530992060;
        a = ((a << 4) | (a >>> 28)) + b;
        d += (a ^ b ^ c) + words[4] + 1272893353;
        d = ((d << 11) | (d >>> 21)) + a;
        c += (d ^ a ^ b) + words[7] - 155497632;
        c = ((c << 16) | (c >>> 16)) + d;
        b += (c ^ d ^ a) + words[10] - 1094730640;
        b = ((b << 23) | (b >>> 9)) + c;
        a += (b ^ c ^ d) + words[13] + 681279174;
        a = ((a << 4) | (a >>> 28)) + b;
        d += (a ^ b ^ c) + words[0] - 358537222;
        d = ((d << 11) | (d >>> 21)) + a;
        c += (d ^ a ^ b) + words[3] - 722521979;
        c = ((c << 16) | (c >>> 16)) + d;
        b += (c ^ d ^ a) + words[6] + 76029189;
        b = ((b << 23) | (b >>> 9)) + c;
        a += (b ^ c ^ d) + words[9] - 640364487;
        a = ((a << 4) | (a >>> 28)) + b;
        d += (a ^ b ^ c) + words[12] - 421815835;
        d = ((d << 11) | (d >>> 21)) + a;
        c += (d ^ a ^ b) + words[15] + 530742520;
        c = ((c << 16) | (c >>> 16)) + d;
        b += (c ^ d ^ a) + words[2] - 995338651;
        b = ((b << 23) | (b >>> 9)) + c;

        // Round four uses c ^ (b | ~d) and takes words starting at 0 and stepping by 7 modulo 16,
        // with rotations 6, 10, 15 and 21.
        a += (c ^ (b | ~d)) + words[0] - 198630844;
        a = ((a << 6) | (a >>> 26)) + b;
        d += (b ^ (a | ~c)) + words[7] + 1126891415;
        d = ((d << 10) | (d >>> 22)) + a;
        c += (a ^ (d | ~b)) + words[14] - 1416354905;
        c = ((c << 15) | (c >>> 17)) + d;
        b += (d ^ (c | ~a)) + words[5] - 57434055;
        b = ((b << 21) | (b >>> 11)) + c;
        a += (c ^ (b | ~d)) + words[12] + 1700485571;
        a = ((a << 6) | (a >>> 26)) + b;
        d += (b ^ (a | ~c)) + words[3] - 1894986606;
        d = ((d << 10) | (d >>> 22)) + a;
        c += (a ^ (d | ~b)) + words[10] - 1051523;
        c = ((c << 15) | (c >>> 17)) + d;
        b += (d ^ (c | ~a)) + words[1] - 2054922799;
        b = ((b << 21) | (b >>> 11)) + c;
        a += (c ^ (b | ~d)) + words[8] + 1873313359;
        a = ((a << 6) | (a >>> 26)) + b;
        d += (b ^ (a | ~c)) + words[15] - 30611744;
        d = ((d << 10) | (d >>> 22)) + a;
        c += (a ^ (d | ~b)) + words[6] - 1560198380;
        c = ((c << 15) | (c >>> 17)) + d;
        b += (d ^ (c | ~a)) + words[13] + 1309151649;
        b = ((b << 21) | (b >>> 11)) + c;
        a += (c ^ (b | ~d)) + words[4] - 145523070;
        a = ((a << 6) | (a >>> 26)) + b;
        d += (b ^ (a | ~c)) + words[11] - 1120210379;
        d = ((d << 10) | (d >>> 22)) + a;
        c += (a ^ (d | ~b)) + words[2] + 718787259;
        c = ((c << 15) | (c >>> 17)) + d;
        b += (d ^ (c | ~a)) + words[9] - 343485551;
        b = ((b << 21) | (b >>> 11)) + c;

        // Adding the mixed variables back into the chaining words wraps modulo 2^32 through
        // ordinary int overflow.
        md5State.state[0] += a;
        md5State.state[1] += b;
        md5State.state[2] += c;
        md5State.state[3] += d;
    }

    /**
     * Tops up the partial block in the buffer, hashes each complete 64-byte block and keeps the
     * remainder for later. With 10 bytes buffered and 100 new ones, the first 54 complete the
     * buffer and are hashed, no further full block fits, and the last 46 bytes land in
     * buffer[0..45], which matches 110 & 0x3f = 46.
     */
    private final void update(Md5State md5State, byte[] data, int offset, int length)
    {
        // Any new input makes a cached digest stale; digest's own padding updates also pass
        // through here, which is why digest assigns finalState only afterwards.
        finalState = null;

        // Clamps the length to what the array holds, so a longer request hashes only the bytes
        // that are there.
        if(length > data.length)
            length = data.length;

        // How many bytes are already in the buffer.
        int bufferOffset = (int)(md5State.byteCount & 0x3f);

        // Number of bytes after this lot is hashed - used in digest()
        md5State.byteCount += length;

        // How much spare room is in buffer.
        final int partLen = 64 - bufferOffset;

        int i;
        if(length >= partLen)
        {
            final int[] words = new int[16];
            // An empty buffer leaves the full 64 bytes free, so blocks can be hashed straight from
            // data without copying.
            if(partLen == 64)
                i = 0;
            else
            {
                // Fills the buffer's free tail with the first partLen input bytes, which completes
                // a block that can be hashed from the buffer.
                for(int j=0; j<partLen; j++)
                    md5State.buffer[j + bufferOffset] = data[j];

                processBlock(md5State, md5State.buffer, 0, words);
                i = partLen;
            }

            // i + 63 < length means at least 64 unread bytes remain, so the loop only hashes whole
            // blocks.
            for(; i + 63 < length; i += 64)
                processBlock(md5State, data, i, words);

            // Partial block
            bufferOffset = 0;
        }
        else
            i = 0;

        // Leftover bytes, always fewer than 64, go after those already buffered; after full blocks
        // were hashed that position is 0.
        if(i < length)
        {
            final int start = i;
            for(; i < length; i++)
                md5State.buffer[bufferOffset + i - start] = data[i];
        }
    }

    /**
     * Writes each word as four little-endian bytes, so 0x04030201 becomes 01 02 03 04; length must
     * be a multiple of 4, and words must hold length / 4 entries.
     */
    private static final byte[] wordsToBytes(int[] words, int length)
    {
        final byte[] bytes = new byte[length];

        for(int i = 0, j=0; i < length; i+=4)
            bytes[i] = (byte)words[j++];

        for(int i = 0, j=0; i < length; i+=4)
            bytes[i + 1] = (byte)(words[j++] >>> 8);

        for(int i = 0, j=0; i < length; i+=4)
            bytes[i + 2] = (byte)(words[j++] >>> 16);

        for(int i = 0, j=0; i < length; i+=4)
            bytes[i + 3] = (byte)(words[j++] >>> 24);

        return bytes;
    }

    public Md5Digest(byte[] data)
    {
        if(data != null)
        {
            state = new Md5State();
            update(state, data, 0, data.length);
        }
    }

    public final byte[] digest()
    {
        // The padded state is built only once per run of input, and later calls reuse it.
        if(finalState == null)
        {
            // Padding works on a copy so the running state is left unchanged and could take more
            // input later.
            final Md5State copy = new Md5State(state);
            // The message length in bits, byteCount * 8, split into low and high 32-bit words; for
            // 3 bytes this gives 24 and 0.
            final int[] lengthWords = new int[]{
                (int)(copy.byteCount << 3),
                (int)(copy.byteCount >> 29)};
            final byte[] lengthBytes = wordsToBytes(lengthWords, 8);

            // How many bytes in the partial block?
            final int partBlockBytes = (int)(copy.byteCount & 0x3f);

            // How many bytes we have to add to the buffer
            final int paddingBytes = partBlockBytes < 56
                ? 56 - partBlockBytes
                : (56 + 64) - partBlockBytes;

            update(copy, PADDING, 0, paddingBytes);
            // The 8 length bytes complete the final block, so every block has been hashed and the
            // buffer is empty.
            update(copy, lengthBytes, 0, 8);

            // Assigned after both updates, because each update resets finalState to null.
            finalState = copy;
        }

        // The four chaining words give the 16-byte digest in little-endian order.
        return wordsToBytes(finalState.state, 16);
    }

    /**
     * Writes two characters per byte, high nibble first, so the bytes 0x0f and 0xa0 give "0fa0".
     * The 0x0f mask is needed because a negative byte is sign-extended to int before the shift.
     */
    public static final String toHex(byte[] hashBytes)
    {
        final char[] chars = new char[hashBytes.length << 1];
        int j = 0;

        for(int i = 0; i < hashBytes.length; i++)
        {
            chars[j++] = HEX_DIGITS[(hashBytes[i] >>> 4) & 0x0f];
            chars[j++] = HEX_DIGITS[(hashBytes[i]) & 0x0f];
        }

        return new String(chars);
    }
}
