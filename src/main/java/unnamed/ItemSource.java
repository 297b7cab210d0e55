package unnamed;

/**
 * Indexed item source that also handles events.
 */
public interface ItemSource extends EventHandler {
	/**
	 * Gets an item from the current underlying source
	 * @param index Position of the item to return
	 */
	Object getItem(int index);
}
