/*
 * Holds one MD5 run: four chaining words starting at standard values, the count of bytes fed in
 * and a 64-byte partial-block buffer; the copy constructor duplicates all three.
 */
package unnamed;

final class Md5State
{
    int[] state;

    /* Number of bytes processed so far */
    long byteCount;
    byte[] buffer = new byte[64];

    public Md5State()
    {
        this.byteCount = 0;
        this.state = new int[4];

        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    public Md5State(Md5State other)
    {
        this();

        for(int i=0; i<buffer.length; i++)
            buffer[i] = other.buffer[i];

        for(int i=0; i<state.length; i++)
            state[i] = other.state[i];

        this.byteCount = other.byteCount;
    }
}
