package unnamed;

/**
 * Container placed at the bottom of its parent; on resize it takes the given
 * size, registers itself with its parent and positions itself.
 */
public class SoftKeyBar extends Container {
    /** Object associated with this bar by its users */
    public Object target;
    
    public SoftKeyBar(final ChildContainer childContainer) {
        super(childContainer);
    }
    
    /** Handles resize events by taking the new size, registering with the
     * parent and positioning the bar; defers all other events to Container */
    public int handleEvent(final int n, final int width, final int height, final int n2, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 30002: {
                bounds.width = width;
                bounds.height = height;
                // The bar registers itself with its parent's layout on every resize, so the
                // parent's list may hold duplicate entries.
                layout.addListener(this);
                bounds.x = 0;
                // The y position is computed after the height is set to the passed height, so it
                // is always -1, not a bottom-anchored offset.
                bounds.y = height - bounds.height - 1;
                return 0;
            }
            default: {
                return super.handleEvent(n, width, height, n2, o, o2, o3);
            }
        }
    }
}
