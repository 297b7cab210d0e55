package unnamed;

import java.util.NoSuchElementException;

/**
 * Provides cursor-like access through a vector, throwing
 * exceptions on improper use.
 */
public final class VectorCursor {

  /**
   * The vector that this will cursor through.
   */
  private final ModCountVector vector;
  
  /**
   * Zero-based index in vector that is the location of the next object to
   * supply.
   */
  private int index = 0;

  /**
   * Zero-based index in vector of the object last returned, which remove()
   * removes. Less than 0 if there is none.
   */
  private int lastReturned = -1;

  /**
   * Constructor. The cursor always starts at the first element.
   * @param vector the ModCountVector to cursor through.
   * @param index ignored.
   */
  public VectorCursor( ModCountVector vector, int index ) {
    this.vector = vector;
    // The index argument is not used.
    this.index = 0;
  }
  
  /**
   * @return true if a vector has more elements.
   */
  public final boolean hasNext() { return this.index < vector.size(); }

  /**
   * Returns the next element in the vector.
   * @return the next element in the vector.
   * @exception NoSuchElementException when there are no more elements.
   */
  public final Object next() {
    try {
      Object next = vector.elementAt( index );
      // Records the index before moving past it, so remove() knows which element to take out.
      lastReturned = index++;
      return next;
    }
    catch ( IndexOutOfBoundsException oob ) {
      // Turns an index failure into the iterator-style exception.
      throw new NoSuchElementException();
    }
  }

  /** 
   * Removes the object last returned from the collection.
   * @exception IllegalStateException if there is no such object.
   */
  public final void remove() {
    // Counted before the state check, so even a failing call bumps the count; removeElementAt
    // counts once more.
    ++vector.modCount;
    if ( this.lastReturned == -1 ) throw new IllegalStateException();
    vector.removeElementAt( this.lastReturned );
    // Removing an earlier element shifts the later ones left, so index moves back to stay on the
    // same next element.
    if ( this.lastReturned < index ) --index;
    this.lastReturned = -1;
  }
}
