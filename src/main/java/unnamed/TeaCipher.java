/*
 * Encrypts and decrypts byte arrays in 8-byte blocks under a 16-byte key, and offers static
 * helpers that open the shared "sys" record store to seed, read and write Config records. encrypt
 * prefixes an int holding the plaintext length, packs the data big-endian into ints and runs 32
 * rounds on each pair of ints. decrypt runs the rounds backward and trims to the stored length, so
 * its input is expected in encrypt's format.
 */
package unnamed;

public class TeaCipher {
    private int[] key;
    
    public TeaCipher(final byte[] array) {
        this.key = new int[4];
        if(array == null) {
            throw new RuntimeException("Invalid key: Key was null");
        }
        if(array.length < 16) {
            throw new RuntimeException("Invalid key: Length was less than 16 bytes");
        }
        int n2 = 0;
        for(int i = 0; i < 4; ++i) {
            // Only the first 16 bytes are used, read little-endian: bytes 1, 0, 0, 0 give a key
            // word of 1.
            this.key[i] = ((array[n2++] & 0xFF) | (array[n2++] & 0xFF) << 8 | (array[n2++] & 0xFF) << 16 | (array[n2++] & 0xFF) << 24);
        }
    }
    
    public final byte[] encrypt(final byte[] array) {
        // One header int plus two ints per started 8-byte block: 10 bytes give 2 blocks, 4 + 1 = 5
        // ints and 20 output bytes. Shift binds looser than addition, so the block count is
        // doubled before the 1 is added.
        final int[] packBytes = new int[(array.length / 8 + ((array.length % 8 == 0) ? 0 : 1) << 1) + 1];
        packBytes[0] = array.length;
        packBytes(array, packBytes, 1);
        for(int i = 1; i < packBytes.length; i += 2) {
            int k = 32;
            int n = packBytes[i];
            int n2 = packBytes[i + 1];
            int n3 = 0;
            // Each of the 32 rounds lowers the running sum by a fixed step, then mixes the second
            // word into the first and the first into the second.
            while(k-- > 0) {
                n3 -= 1640531527;
                n += ((n2 << 4) + this.key[0] ^ n2) + (n3 ^ n2 >>> 5) + this.key[1];
                n2 += ((n << 4) + this.key[2] ^ n) + (n3 ^ n >>> 5) + this.key[3];
            }
            packBytes[i] = n;
            packBytes[i + 1] = n2;
        }
        // The header int stays unencrypted and carries the original length.
        return unpackBytes(packBytes, 0, packBytes.length << 2);
    }
    
    public final byte[] decrypt(final byte[] array) {
        // Trailing bytes beyond a multiple of 4 are ignored.
        final int[] packBytes = new int[array.length / 4];
        packBytes(array, packBytes, 0);
        for(int i = 1; i < packBytes.length; i += 2) {
            int k = 32;
            int n = packBytes[i];
            int n2 = packBytes[i + 1];
            // The start value equals, modulo 2^32, 32 times the step that encrypt subtracts, which
            // is the sum encrypt ends on, so the rounds unwind in reverse order.
            int n3 = -957401312;
            while (k-- > 0) {
                n2 -= ((n << 4) + key[2] ^ n) + (n3 ^ n >>> 5) + key[3];
                n -= ((n2 << 4) + key[0] ^ n2) + (n3 ^ n2 >>> 5) + key[1];
                n3 += 1640531527;
            }
            packBytes[i] = n;
            packBytes[i + 1] = n2;
        }
        // Skips the header and returns exactly the length it records, dropping the block padding.
        return unpackBytes(packBytes, 1, packBytes[0]);
    }
    
    /**
     * Fills ints from index n, first byte in the top 8 bits; a partial last int keeps zeros in its
     * low bits, and these become the padding.
     */
    private static void packBytes(final byte[] array, final int[] array2, final int n) {
        int n3 = 24;
        int n4 = n;
        array2[n4] = 0;
        for(int i = 0; i < array.length; ++i) {
            array2[n4] |= (array[i] & 0xFF) << n3;
            if(n3 == 0) {
                n3 = 24;
                if(++n4 < array2.length) {
                    array2[n4] = 0;
                }
            }
            else {
                n3 -= 8;
            }
        }
    }
    
    private static byte[] unpackBytes(final int[] array, int n, final int n2) {
        final byte[] array2 = new byte[n2];
        int n3 = 0;
        for(int i = 0; i < n2; ++i) {
            // Reads each int from its top byte down, matching packBytes.
            array2[i] = (byte)(array[n] >> 24 - (n3 << 3));
            if(++n3 == 4) {
                n3 = 0;
                ++n;
            }
        }
        return array2;
    }
    
    public TeaCipher() {
    }
    
    public static void initialize() {
        final RecordStorage store = RuntimeUtils.getCommonStore();
        try {
            store.open("sys");
            // Seeds an empty store by calling readInto with -1 and a fresh Config twenty times,
            // the same call that save makes with a record number.
            if(store.size() == 0) {
                final Config writeInto = new Config();
                for(int i = 0; i < 20; ++i) {
                    store.readInto(-1L, writeInto);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            store.close();
        }
    }
    
    public static Config load(final int n, Config instance) {
        final RecordStorage store = RuntimeUtils.getCommonStore();
        try {
            // The Config is created before the store is opened, so a failed read still returns an
            // object.
            if(instance == null) {
                instance = new Config();
            }
            store.open("sys");
            store.read(n, instance);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The store is closed on every path, including after a printed exception.
            store.close();
        }
        return instance;
    }
    
    public static void save(final int n, final Config config) {
        final RecordStorage store = RuntimeUtils.getCommonStore();
        try {
            store.open("sys");
            store.readInto(n, config);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            store.close();
        }
    }
}
