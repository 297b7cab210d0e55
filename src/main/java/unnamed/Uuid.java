/*
 * Stores a 128-bit identifier as two longs, built from an MD5 hash of a name or of the clock plus
 * a counter, or parsed from the dashed hex form; toString, equals, hashCode and the Config read
 * and write all work on the same two longs.
 */
package unnamed;

/**
 * A Uuid implementation.
 */
public final class Uuid implements Identifier {
  public long mostSigBits;
  public long leastSigBits;

  public Uuid() {}

  public static Uuid fromName(String string) {
    byte[] bytes = new Md5Digest(string.getBytes()).digest();

    // Keeps the low nibble of byte 6 and sets its high nibble to 3, and forces the top two bits of
    // byte 8 to 10, giving the RFC 4122 version 3 and variant markers.
    bytes[6] &= 0xf;
    bytes[6] |= 0x30;
    bytes[8] &= 0x3f;
    bytes[8] |= 0x80;

    return new Uuid(bytes);
  }

  public static Uuid fromString(String string) {
    int dash1 = string.indexOf("-", 0);
    // Fields are packed as 32, 16 and 16 bits, then 16 and 48 bits;
    // "00000001-0002-0003-0004-000000000005" gives mostSigBits 0x0000000100020003 and leastSigBits
    // 0x0004000000000005.
    long mostSigBits = Long.parseLong(string.substring(0, dash1), 16);
    mostSigBits <<= 16;
    int dash2 = string.indexOf("-", dash1 + 1);
    mostSigBits |= Long.parseLong(string.substring(dash1 + 1, dash2), 16);
    mostSigBits <<= 16;
    int dash3 = string.indexOf("-", dash2 + 1);
    mostSigBits |= Long.parseLong(string.substring(dash2 + 1, dash3), 16);

    int dash4 = string.indexOf("-", dash3 + 1);
    long leastSigBits = Long.parseLong(string.substring(dash3 + 1, dash4), 16);
    leastSigBits <<= 48;
    leastSigBits |= Long.parseLong(string.substring(dash4 + 1), 16);

    return new Uuid(mostSigBits, leastSigBits);
  }

  /**
   * Guarded by the class lock that fromTime holds.
   */
  private static long timeSequence;

  public static synchronized Uuid fromTime() {
    byte[] bytes = new Md5Digest((System.currentTimeMillis() + "-" + timeSequence++).getBytes()).digest();

    // Hashes the current millisecond and a per-process counter, so calls within the same
    // millisecond give distinct ids.
    bytes[6] &= 0xf;
    bytes[6] |= 0x30;
    bytes[8] &= 0x3f;
    bytes[8] |= 0x80;

    return new Uuid(bytes);
  }

  // accepts most and least significant bits for uuid
  public Uuid(long mostSigBits, long leastSigBits) {
    this.mostSigBits = mostSigBits;
    this.leastSigBits = leastSigBits;
  }

  /**
   * Packs bytes 0 to 7 big-endian into mostSigBits and bytes 8 to 15 into leastSigBits, so b needs
   * at least 16 bytes.
   */
  private Uuid(byte[] b) {
    long msb = 0;
    long lsb = 0;
    for (int i=0; i<8; i++)
      msb = (msb << 8) | (b[i] & 0xff);
    for (int i=8; i<16; i++)
      lsb = (lsb << 8) | (b[i] & 0xff);
    this.mostSigBits = msb;
    this.leastSigBits = lsb;
  }

  public final String toString() {
    return (digits(this.mostSigBits >> 32, 8) + "-" +
            digits(this.mostSigBits >> 16, 4) + "-" +
            digits(this.mostSigBits, 4) + "-" +
            digits(this.leastSigBits >> 48, 4) + "-" +
            digits(this.leastSigBits, 12));
  }

  /** Returns val represented by the specified number of hex digits. */
  private static String digits(long val, int digits) {
    // An extra 1 bit above the kept digits makes leading zeros print, and substring(1) drops it:
    // digits(0x2a, 4) builds 0x1002a, then "1002a", then "002a".
    long hi = 1L << (digits * 4);
    long value = hi | (val & (hi - 1));
    char[] buf = new char[64];
    int pos = 64;
    do {
      pos--;
      buf[pos] = (char) Hex.DIGITS[(int) (value & 0xfL)];
    } while ((value >>>= 4) != 0L);
    return new String(buf, pos, 64 - pos).substring(1);
  }

  public final boolean equals(Object obj) {
    if (obj instanceof Uuid) {
      Uuid id = (Uuid)obj;
      if ((this.leastSigBits == id.leastSigBits) &&
          (this.mostSigBits == id.mostSigBits))
        return true;
      return false;
    }
    return false;
  }

  /**
   * -1 means the hash is not yet computed; a hash that really equals -1 is recomputed on each
   * call.
   */
  private int cachedHash = -1;

  public final int hashCode() {
    if (this.cachedHash == -1) {
      this.cachedHash = (int)(this.mostSigBits >> 32 ^
                              this.mostSigBits ^
                              this.leastSigBits >> 32 ^
                              this.leastSigBits);
    }
    return this.cachedHash;
  }

  /**
   * The cache is reset so hashCode reflects the newly read bits; missing keys give 0.
   */
  public final void readFrom(Config config) {
    long mostSigBits = config.getLong(589825, 0);
    long leastSigBits = config.getLong(589826, 0);

    this.mostSigBits = mostSigBits;
    this.leastSigBits = leastSigBits;
    this.cachedHash = -1;
  }

  public final void writeTo(Config config) {
    config.setLong(589825, this.mostSigBits);
    config.setLong(589826, this.leastSigBits);
  }
}
