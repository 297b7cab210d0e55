package unnamed;

/**
 * A sort entry; compareTo is negated, so sortSimple, which sorts descending, lists entries by
 * ascending index.
 */
public final class SortableEntry implements Sortable {

	public SortableEntry(int to, int bottom, int left, int right) {
		this.priority = to;
		this.count = bottom;
		this.index = left;
		this.rank = right;
	}

	public int priority;
	
	private int index;
	
	public int count;
	
	public int rank;
	
	/**
	 * Compare for sorted order.
	 * 
	 * @param other
	 *            The other element.
	 * @return 0 for equal indexes, -1 if this index is greater, 1 otherwise.
	 */
	public final int compareTo(final Object other) {
		final SortableEntry st = (SortableEntry) other;
		if (this.index == st.index) {
			return 0;
		}
		if (this.index > st.index) {
			return -1;
		} else {
			return 1;
		}
	}


	/**
	 * Compare if two records should share equal compareTo result.
	 * @param other Other entry.
	 * @return true/false
	 */
	public final boolean equals(final Object other) {
		final SortableEntry st = (SortableEntry) other;
		if (this.index == st.index) {
			return true;
		} else {
			return false;
		}
	}
}
