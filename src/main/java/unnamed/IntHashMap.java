package unnamed;

/**
 * A simple map used for mapping an <code>int</code> value to a
 * reference object. Uses APIs similar to Map, but not matching,
 * exactly.
 */
public class IntHashMap {

  /**
   * The entries in the hash table.
   */
  protected IntHashEntry[] table;

  /**
   * The number of elements in the hash table.
   */
  protected int size;

  /**
   * The last  threshold after which to expand. Set at initialization.
   */
  protected int threshold;

  /**
   * Percent maximum size above which to increase the size of the hash table.
   */
  protected int loadPercent = 75;
  
  /**
   * Incremented every time structure changes.
   */
  int modCount = 0;

  /**
   * Create a new hash entry for this map.
   * @param kind the kind of hash entry.
   * @param key the key for the entry.
   * @param value the value for the entry.
   * @param next the next entry in the hash row.
   */
  private IntHashEntry newEntry(byte kind, int key, Object value,
      IntHashEntry next) {
    return new IntHashEntry(this, kind, key, value, next);
  }
 
  /**
   * Constructor
   */
  public IntHashMap() {
    this( 16 );
  }
  
  /**
   * Create a HashMap of the given capacity initially. The capacity must be a
   * power of two, since keys are masked with it. Upon expansion, the hash
   * table capacity will double.
   * @param initialCapacity preferred initial capacity of underlying hash
   * table.
   */
  public IntHashMap( int initialCapacity ) {
    this.table = new IntHashEntry[ initialCapacity ];
    // Not divided by 100, unlike resize, so the first resize comes only after about 75 times the
    // capacity in entries.
    this.threshold = (initialCapacity * loadPercent);
  }

  /**
   * @return the number of elements in this map.
   */
  final public int size() { return size; }
  
  /**
   * @param key an <code>int</code> identification value.
   * @return true if the key provided is in the hash table.
   */
  final public boolean containsKey( int key ) {
    IntHashEntry[] index = this.table;
    // Masking only spreads keys correctly when the length is a power of two; for example, key 35 &
    // 15 gives row 3.
    final int i = key & (index.length - 1);
    for ( IntHashEntry e = index[i]; e != null; e = e.next )
      if ( e.key  == key ) return true;
    return false;
  }

  /**
   * Returns the object mapped to the given key.
   * @param key an <code>int</code> value to use as a key.
   * @return the object being mapped, or null if there is no mapping.
   */
  final public Object get( int key ) {
    IntHashEntry[] index = this.table;
    final int i = key & (index.length - 1);
    for ( IntHashEntry e = index[i]; e != null; e = e.next )
      if ( e.key  == key ) return e.value;
    return null;
  }

  /**
   * Map the given key to the reference object provided and place within the
   * hash map as the first entry for this hash row.
   * @param key an <code>int</code> value to use as a key.
   * @param value an object being mapped, or null to remove a mapping.
   * @return the old value, or null if no old value is there.
   */
  final public Object put( int key, Object value ) {
    return putInternal( (byte) 0x00, key, value );
  }
    
  /**
   * Map the given key to the reference object provided and place within the
   * hash map as the first entry for this hash row.
   * @param kind the kind of a newly created entry.
   * @param key an <code>int</code> value to use as a key.
   * @param value an object being mapped, or null to remove a mapping.
   * @return the old value, or null if no old value is there.
   */
  final public Object putInternal( byte kind, int key, Object value ) {
    // A null value removes the mapping, so null can never be stored through put.
    if ( value == null ) {
      IntHashEntry e = removeEntry( key );
      return e != null ? e.value : null;
    }
    else {
      IntHashEntry[] index = this.table;
      final int i = key & (index.length - 1);
      for ( IntHashEntry e = index[i]; e != null; e = e.next )
        if ( e.key  == key ) { Object old = e.value; e.value = value;
          return old; }
      modCount++;
      // New entries go to the head of their row.
      index[i] = newEntry( kind, key, value, index[i] );
      // Compares the size before the increment, then doubles the table.
      if ( size++ >= threshold ) resize( 2 * table.length );
    }
    return null;
  }

  /**
   * Remove the mapping of a key, returning the old value as a result.
   * @param key the key to look for.
   * @return the old reference value that was mapped to the key provided.
   */
  final public Object remove( int key ) {
    IntHashEntry e = removeEntry( key );
    return e != null ? e.value : null;
  }

  /**
   * Remove all entries within the map.
   */
  final public void clear() {
    modCount++;
    IntHashEntry[] tab = this.table;
    for ( int i = 0; i < tab.length; ++i ) tab[ i ] = null;
    size = 0;
  }

  /**
   * Add all mappings of the receiver to the map provided.
   * @param orig the hashmap to add these entries to.
   * @return the map to which things were added, for convenience.
   */
  final public IntHashMap putAll( IntHashMap orig ) {
    for ( HashEntryIterator it =  this.entryIterator(); it.hasNext(); ) {
      IntHashEntry next = it.next();
      orig.putInternal( (byte) 0, next.key, next.value );
    }
    return orig;
  }
  
  /**
   * Insert a mapping without counting a modification or resizing the table.
   * @param kind the kind of a newly created entry.
   * @param key the key to insert.
   * @param value the value to insert.
   */
  final protected void store( byte kind, int key, Object value ) {
    IntHashEntry[] index = this.table;
    final int i = key & (index.length - 1);
    for ( IntHashEntry e = index[i]; e != null; e = e.next ) {
      if ( e.key  == key ) {
        e.value = value;
        // Don't do any accounting.
        return;
      }
    }
    // Never resizes, so a long run of stores can make the rows grow long.
    table[i] = newEntry( kind, key, value, table[i] );
    size++;
  }

  /**
   * Remove the entry for the given key if present, returning it.
   * @param key the key to check for
   * @return the removed entry, or null if there was none.
   */
  final IntHashEntry removeEntry( int key ) {
    final int i = key & (table.length - 1);
    IntHashEntry prev = this.table[ i ];
    IntHashEntry e = prev;
    while (e != null) {
      IntHashEntry next = e.next;
      if ( e.key  == key ) {
        modCount++;
        size--;
        // The head entry of a row is unlinked by moving the row pointer, not a prev link.
        if ( prev == e ) this.table[ i ] = next;
        else prev.next = next;
        break;
      }
      prev = e;
      e = next;
    }
    // Null when the loop runs out without finding the key.
    return e;
  }

  /**
   * Ensure that this map has enough capacity to include <code>size</code>
   * elements without resizing.
   * @param size the number of elements to place in this hash map.
   */
  public final void ensureCapacity( int size ) {
    // Passes the requested size as the table length, which must still be a power of two for
    // masking to work.
    if ( this.threshold < size ) { resize( size ); }
  }

  /**
   * Resize the hash table to a larger size.
   * @param newSize the larger length that is desired for the new table.
   */
  private void resize( int newSize ) {
    IntHashEntry[] tab = this.table, newTab;
    int len = tab.length;
    // 2^30 is the largest power-of-two array length an int can double to, so growth stops there.
    if ( len == 0x40000000 ) {  // Can't expand any more, so return
      threshold = Integer.MAX_VALUE;
      return;
    }
    // Create space necessary for holding the expanded table.
    newTab = new IntHashEntry[ newSize ];
    len = newTab.length;
    // Hash all the entries in the current table into the new table.
    for ( int k = 0; k < tab.length; ++k ) {
      IntHashEntry e = tab[ k ];
      if ( e != null ) {
        // Clears the old row, which leaves the old table empty.
        tab[k] = null;
        do {
          IntHashEntry next = e.next;
          // Rows are placed again with the new mask, since more key bits now choose the row.
          final int i = e.key & (len - 1);
          e.next = newTab[ i ];
          newTab[ i ] = e;
          e = next;
        } while ( e != null );
      }
   }
    this.table = newTab;
    // Here the threshold is a true percentage, for example 32 * 75 / 100 = 24.
    this.threshold = (newSize * loadPercent) / 100;
  }
  
  /**
   * Returns an iterator over the entries of this map.
   * @return an iterator over the entries of this map.
   */
  public final HashEntryIterator entryIterator() {
    return new HashEntryIterator( this );
  }
}
