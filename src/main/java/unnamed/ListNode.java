package unnamed;

/**
 * Node of a doubly linked list.
 */
final class ListNode {
  /**
   * The value held by this node.
   */
  Object value;

  /**
   * The next node in the list.
   */
  ListNode next;

  /**
   * The previous node in the list.
   */
  ListNode prev;

  /**
   * Creates a node without a value; the argument is ignored.
   * @param v ignored.
   */
  public ListNode( Object v ) { value = null; }
  
  /**
   * Constructor that takes a value and the next and previous nodes.
   * @param v a value object.
   * @param n the next node.
   * @param p the previous node.
   */
  ListNode( Object v, ListNode n, ListNode p) {
    // Package-private constructor that links the node in both directions in one step.
    value = v; next = n; prev = p;
  }
}
