package unnamed;

import java.util.Vector;

/**
 * A Vector that counts the changes made through it in <em>modCount</em>
 * and adds bulk append, cursor and sort methods.
 */
public class ModCountVector extends Vector {
    
  /**
   * Incremented on every change made through the modifying methods of this class.
   */
  public int modCount = 0;
  
  /**
   * Create a ModCountVector with a certain capacity.
   * @param initialCapacity the needed capacity.
   */
  public ModCountVector( int initialCapacity ) { super( initialCapacity ); }
  
  /**
   * Basic constructor.
   */
  public ModCountVector() { super(); }
  
  /**
   * Creates a vector holding the elements of another one, with a capacity
   * equal to its size.
   * @param orig the original vector.
   */
  public ModCountVector( ModCountVector orig ) {
    // The capacity equals the original's size, so the append below never grows the array.
    this( orig.size() );
    // Only the first size() slots are copied; the rest of the original's array is ignored.
    appendRange( orig.getElementData(), 0, orig.size() );
  }

  /**
   * Sets the element at the specified position as determined by the second
   * parameter.
   * @param object the object to store.
   * @param index the position to store the object at.
   * @exception ArrayIndexOutOfBoundsException if index < 0 or if the
   *       index is not less than the size of the vector.
   */
  public void setElementAt(Object object, int index) {
    ++modCount;
    super.setElementAt( object, index );
  }

  /**
   * @param index the index of the object to remove.
   * @exception ArrayIndexOutOfBoundsException if index < 0 or if the
   *       index is not less than the size of the vector.
   */
  public void removeElementAt(int index) {
    ++modCount;
    super.removeElementAt( index );
  }

  /**
   * Inserts an object into the receiver's collection at the desired location
   * specified by the index.  Note this will grow the vector if necessary.
   * @param object the object to insert.
   * @param index the index to insert it at.
   * @exception ArrayIndexOutOfBoundsException if index < 0 or greater than
   *       the size of the vector.
   */
  public void insertElementAt(Object object, int index) {
    ++modCount;
    super.insertElementAt( object, index );
  }

  /**
   * Adds an object at the end of the vector.  If necessary, grow the
   * collection.
   * @param object the object to add.
   */
  public void addElement(Object object) {
    ++modCount;
    super.addElement( object );
  }

  /**
   * Removes the first occurance of the specified object from the receiver's
   * collection of elements.
   * @param object the object to remove.
   * @return true if removed successfully.
   */ 
  public boolean removeElement(Object object) {
    // Counted even when nothing was found and removed.
    ++modCount;
    return super.removeElement( object );
  }

  /**
   * Removes all the objects from the receiver's collection. The capacity of
   * the receiver remains unchanged.
   */
   public void removeAllElements() {
    ++modCount;
    super.removeAllElements();
  }
    
  /**
   * Sets the size of the receiver to the specified value, growing the
   * capacity if needed. Unlike Vector, does not clear the slots beyond the
   * new size and does not count a modification.
   * @param newSize the new size of the collection.
   */
  public void setSize( int newSize ) {
    // The slots beyond the old size keep any earlier references, so growing the size can expose
    // stale elements.
    ensureCapacity( newSize );
    // The modification count is left unchanged, so a cursor walking the vector does not see this
    // change.
    elementCount = newSize;
  }

  /*
   * Extended APIs
   */
  /**
   * Clear a collection of its stored elements.
   */
  public final void clear() {
    removeAllElements();
  }

  /**
   * Appends all elements in an array to the end of the vector. 
   * @param all an array to take elements from.
   */
  public final void appendAll(Object[] all) {
    ++modCount;
    ensureCapacity(size() + all.length);
    // Writes straight into the backing array, which ensureCapacity has already grown to hold
    // all.length more elements.
    System.arraycopy(all, 0, elementData, size(), all.length);
    elementCount += all.length;
  }
  
  /**
   * Appends a range of elements to the end of the vector. 
   * @param orig the array to take elements from.
   * @param offset the index in <code>orig</code> to start from.
   * @param length the length of the range to append
   */  
  public final void appendRange(Object[] orig, int offset, int length) {
    ++modCount;
    ensureCapacity(size() + length);
    // orig must hold offset + length elements, or arraycopy throws and the size is left as it was.
    System.arraycopy(orig, offset, elementData, size (), length);
    elementCount += length;
  }
  
  /**
   * Appends a complete vector to the end of this vector. 
   * @param orig the vector to take elements from.
   */  
  public final void appendVector(ModCountVector orig) {
    ++modCount;
    ensureCapacity(size() + orig.size());
    ModCountVector copy = orig;
    // Reads orig.size() several times; if orig is this vector, the elements are doubled using the
    // old size.
    System.arraycopy( orig.getElementData(), 0, elementData, this.size(),
        orig.size());
    elementCount += orig.size();
  }
  
  /**
   * Returns the current elements of storage. Do not change the indexes of
   * these! Provided so that Vector can be fast-accessed.
   * @return an array of elements of length Vector.capacity().
   */
  public final Object[] getElementData() {
    // This is the live array; writes to it bypass modCount.
    return elementData;
  }

  /**
   * Returns a cursor for quickly walking the Vector.
   * @return a Cursor for quickly walking the vector.
   */
  final public VectorCursor newCursor() {
    return new VectorCursor(this, 0);
  }
  
  /*
   * The sort methods copy the elements into a temporary array and sort
   * them back into the element array.
   */

  /**
   * Sorts the receiver using the specified comparer criterion.
   * @param comparer the comparer that understands the
   *  logical ordering of objects in the array to sort.
   */
  final public void sortWith( Comparer comparer ) {
    // The copy is the source and elementData the destination, so the sort writes its result back
    // in place.
    Object[] temp = new Object[elementCount];
    copyInto( temp );
    // Sorts only the first elementCount slots, starting at index 0.
    ArraySorter.sort(
        temp, elementData, 0, elementCount, 0, comparer);
  }

  /**
   * Sorts the receiver with the sorter's flag set to false.
   */
  final public void sortSimple() {
    Object[] temp = new Object[elementCount];
    copyInto( temp );
    ArraySorter.sort(
        temp, elementData, 0, elementCount, 0, false );
  }
  
  /**
   * Sorts the receiver with the sorter's flag set to true.
   */
  final public void sortStable() {
    Object[] temp = new Object[elementCount];
    copyInto( temp );
    ArraySorter.sort(
        temp, elementData, 0, elementCount, 0, true );
  }
}
