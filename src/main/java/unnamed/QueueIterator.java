package unnamed;

/**
 * An iterator through a LinkedQueue from head to tail. It stops after as
 * many elements as the queue holds, so the queue must not change while it
 * is in use.
 */
public final class QueueIterator {

  /**
   * The node already delivered.
   */
   ListNode current;

  /**
   * The node to deliver the next current.
   */
  ListNode next;

  /** 
   * The number of values returned so far.
   */
  int expectedSize;

  /*
   * The list we will walk through.
   */
  final LinkedQueue queue;

  /**
   * Constructor.
   * @param queue the list to iterate on.
   */
  QueueIterator(LinkedQueue queue) {
    // Starts at the sentinel, so the first call to next() delivers the head.
    this.queue = queue;
    current = queue.sentinel;
    next = queue.sentinel.next;
  }

  /**
   * Check to see if fewer values were returned than the queue holds.
   * @return true if there are more elements, false if there are none.
   */
  public final boolean hasNext() { return expectedSize != queue.size; }

  /**
   * Get the next Value object in the list.
   * @return the next Value object in the list.
   */
  public final Object next() {
    current = next;
    // Called past the end it wraps through the sentinel and returns null.
    next = next.next;
    expectedSize++;
    return current.value;
  }

  /**
   * Inserts o before the value last returned; the walk goes on after that value.
   */
  public final void insertBeforeCurrent(Object o) {
    queue.insertBefore(o, current);
    expectedSize++;
  }

  /**
   * Removes the value last returned.
   */
  public final void remove() {
    ListNode prev = current.prev;
    queue.unlink(current);
    current = prev;
    expectedSize--;
  }
}
