package unnamed;

/**
 * Provides a simple iterator through the entries of a HashMap.
 */
public final class HashEntryIterator {
  
  /**
   * The map this will iterate on.
   */
  private final IntHashMap map;
  
  /**
   * The index within the hash map table that we are at.
   */
  private int index;
  
  /**
   * The next entry to handle.
   */
  private IntHashEntry nextEntry;
  
  /**
   * The current entry up at bat for removal.
   */
  private IntHashEntry currentEntry;
  
  /**
   * Constructor. The iterator is not synchronized. The table is walked from
   * its last row to its first. Entries returned by this iterator should not
   * be stored, since their values might change at any time.
   * @param map the HashMap to iterate through.
   */
  public HashEntryIterator( IntHashMap map ) {
    this.map = map;
    // Stored only in a local variable and never checked.
    int expectedModCount = this.map.modCount;
    IntHashEntry[] t = this.map.table;
    int i = t.length;
    IntHashEntry n = null;
    // Scans down from the last row to the first row that is not empty.
    if (this.map.size != 0 ) { // advance to first entry
      while (i > 0 && ((n = t[--i]) == null));
    }
    this.nextEntry = n;
    this.index = i;
  }

  /**
   * Determines if the iteration has more elements.
   * @return true if there are more elements, false if there are none.
   */
  final public boolean hasNext() { return (this.nextEntry != null); }

  /**
   * Returns the next entry and advances to the one after it.
   * @return the next HashEntry.
   */
  final public IntHashEntry next() {
    HashEntryIterator it = this;
    final IntHashEntry e = this.nextEntry;
    // Finishes the current row before stepping down to lower rows.
    IntHashEntry n = e.next;
    IntHashEntry[] t = it.map.table;
    int i = index;
    // Stops at row 0; a null nextEntry then ends the iteration.
    while (n == null && i > 0) { n = t[--i]; } // advance to next entry
    it.index = i;
    it.nextEntry = n;
    it.currentEntry = e;
    return e;
  }

  /**
   * Remove the last entry returned by the iterator from the map.
   */
  final public void remove() {
    // Throws NullPointerException if called before next() or twice in a row.
    int key = currentEntry.key;
    currentEntry = null;
    map.removeEntry( key );
    int expectedModCount = map.modCount;
  }
}
