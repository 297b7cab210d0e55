package unnamed;

/**
 * A basic FIFO queue built on a circular doubly linked list with a
 * sentinel node. This implementation allows nulls in the
 * <code>ListNode</code> values.
 */
public final class LinkedQueue {
  /* ListNode pointers prev/next of the sentinel point to itself when the
    queue is empty.
   */
  /**
   * The root node. When empty, next and prev point to self.
   */
  transient ListNode sentinel = new ListNode(null);

  /**
   * The number of elements in the queue.
   */
  public transient int size;

  /**
   * Constructs an empty linked list.
   */
  public LinkedQueue() {
    // An empty queue is the sentinel linked to itself, so add and unlink need no null checks.
    sentinel.next = sentinel.prev = sentinel;
  }

  /**
   * @return true when list empty.
   */
  public final boolean isEmpty() { return size == 0; }

  /**
   * Appends the specified element to the end of this list.
   * @param o element to be appended to this list.
   */
  public final void add(Object o) { insertBefore(o, sentinel); }

  /**
   * Removes a single Object from the head of the LinkedQueue.
   * @return the Value Object stored in the ListNode stored in the
   *     LinkedQueue head, or <code>null</code> if the list is empty
   */
  public final Object get() { return unlink(sentinel.next); }

  /**
   * @return the head value, or null if the list is empty.
   */
  public final Object first() { return sentinel.next.value; }

  /**
   * Removes the first node holding <code>o</code>.
   */
  public final void remove(Object o) {
    for (ListNode e = sentinel.next; e != sentinel; e = e.next) {
      if (e.value == o) {
        unlink(e);
        return;
      }
    }
  }
    
  /**
   * Returns an iterator that iterates through the list in order.
   * The list must not change while the iterator is in use.
   * @return an iterator that iterates through the list.
   */  
  public final QueueIterator newIterator() {
    return new  QueueIterator(this);
  }

  /**
   * Unlinks <code>e</code>.
   * @param e the node to unlink.
   * @return the value of the node, or null if it is the sentinel.
   */
  Object unlink(ListNode e) {
    // Keeps the sentinel from ever being removed, which would break the circle.
    if (e == sentinel) { return null; }
    Object result = e.value;
    e.prev.next = e.next;
    e.next.prev = e.prev;
    // Clears the links and the value of the removed node so it holds no references.
    e.prev = e.next = null;
    e.value = null;
    size--;
    return result;
  }

  /**
   * Adds an Object before the given node and returns the
   * <code>ListNode</code> that wraps it.
   * @param e the Object to add to the List.
   * @param listNode the target node, before which the new
   *    node will be added.
   * @return the <code>ListNode</code> that wraps the added Object.
   */  
  ListNode insertBefore(Object e, ListNode listNode) {
    // The new node gets its links first; the neighbours are then pointed at it.
    ListNode node = new ListNode(e, listNode, listNode.prev);
    node.prev.next = node;
    node.next.prev = node;
    size++;
    return node;
  }
}
