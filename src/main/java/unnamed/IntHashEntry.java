package unnamed;

/**
 * Describes an entry within a hash map.
 */
public final class IntHashEntry {

  /**
   * The key to map with.
   */
  public final int key;
  
  /**
   * Kind byte given when the entry was created.
   */
  final public byte kind;

  /**
   * The value to map.
   */
  public Object value;
  
  /**
   * Next entry.
   */
  IntHashEntry next;
  
  /**
   * Create an entry with a kind byte, a key, a value and a link.
   * @param map the HashMap this is working for (not used).
   * @param kind an byte supplied for the 'kind' of entry.
   * @param key the key identifying this entry.
   * @param value the value being identified by the key.
   * @param next the next in the hash chain.
   */
  IntHashEntry( IntHashMap map, byte kind, int key, Object value,
      IntHashEntry next ) {
    this.kind = kind;
    this.value = value;
    this.next = next;
    // Only key is final, so an entry can never move to another key.
    this.key = key;
  }
  
  /**
   * Returns the hash code.
   * @return the hash code.
   */
  final public int hashCode() { return key; }
  
  /**
   * Formats this for debugging.
   * @return this formatted for debugging.
   */
  final public String toString() { return key + "=" + value; }
}
