package unnamed;

/**
 * Container that holds child components and listeners.
 */
public interface ChildContainer {
	/**
	 * Inserts a control inside the container
	 */
	void insertChild(Component control, int x);
	
	/**
	 * Resets the container
	 */
	void reset();
	void addChild(Component control);
	void addListener(Container child);
	void removeListener(Container child);
}
