/*
 * Holds a 16-byte key copied from keyCode, which must hold at least 32 bytes.
 */
package unnamed;

public final class KeyHolder {

  byte[] key = new byte[16];

  public KeyHolder(byte[] keyCode, int keyOff, int keyLen) {
    System.arraycopy(keyCode, 16, this.key, 0, 16);
  }
}
