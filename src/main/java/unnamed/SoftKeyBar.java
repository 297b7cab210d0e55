package unnamed;

/**
 * Container placed at the bottom of its parent; on resize it takes the given
 * width, sizes itself to its children and positions itself.
 */
public class SoftKeyBar extends Container {
    /** Object associated with this bar by its users */
    public Object target;
    
    public SoftKeyBar(final ChildContainer childContainer) {
        super(childContainer);
    }
    
    /** Handles resize events by taking the new width, sizing the bar to its
     * children and positioning it; defers all other events to Container */
    public int handleEvent(final int n, final int width, final int height, final int n2, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 30002: {
                bounds.width = width;
                bounds.height = height;
                // The layout stacks the children at their preferred heights and sizes the bar to
                // fit them.
                layout.removeListener(this);
                bounds.x = 0;
                // The bar then sits at the bottom of the passed height.
                bounds.y = height - bounds.height - 1;
                return 0;
            }
            default: {
                return super.handleEvent(n, width, height, n2, o, o2, o3);
            }
        }
    }
}
