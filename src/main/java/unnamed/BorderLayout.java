/*
 * Places up to three children of a container in a top slot, a bottom slot and a fill slot.
 * insertChild picks the slot, addChild clears whichever slots hold a component, and reset empties
 * all three. addListener fits the children into the container's current size, with the fill child
 * taking the height left between top and bottom; removeListener stacks top, fill and bottom at
 * their preferred heights and then sets the container's height. Each child is sized by sending it
 * event 30002 with a width and height, which Component.handleEvent stores in its bounds.
 */
package unnamed;

public final class BorderLayout implements ChildContainer {
    private Component topChild;
    private Component bottomChild;
    private Component fillChild;
    /**
     * Margins kept between the container's edges and the children; both public constructors set
     * all four to zero.
     */
    private Insets insets;
    
    public BorderLayout() {
        this(0, 0, 0, 0);
    }
    
    public BorderLayout(final int gap) {
        this(0, 0, 0, 0);
    }
    
    private BorderLayout(final int left, final int top, final int right, final int bottom) {
        this.insets = new Insets(left, top, right, bottom);
    }
    
    /**
     * Slot 1 is the top, 2 the bottom, and any other value, including the 0 that
     * Container.addChild passes, is the fill slot. A later call for the same slot replaces the
     * earlier child without touching it.
     */
    public final void insertChild(final Component component, final int n) {
        switch(n) {
            case 1: {
                this.topChild = component;
                break;
            }
            case 2: {
                this.bottomChild = component;
                break;
            }
            default: {
                this.fillChild = component; break;
            }
        }
    }
    
    // Clears every slot that holds the component
    public final void addChild(final Component component) {
        if(this.topChild == component) {
            this.topChild = null;
        }
        if(this.fillChild == component) {
            this.fillChild = null;
        }
        if(this.bottomChild == component) {
            this.bottomChild = null;
        }
    }
    
    // Lays the children out inside the container's current bounds
    public final void addListener(final Container container) {
        // Edges of the free area: left and top come from the insets, n is the right edge, and n2
        // is the bottom edge, which shrinks once the bottom child is placed.
        final int left = this.insets.left;
        int top = this.insets.top;
        final int n = container.bounds.width - this.insets.right;
        int n2 = container.bounds.height - this.insets.bottom;
        final int width = n - left;
        Component component;
        if((component = this.topChild) != null) {
            final Size preferredSize = component.getPreferredSize(null);
            component.bounds.x = left;
            component.bounds.y = top;
            // The top child spans the full inner width at its preferred height; top then moves
            // below it.
            component.handleEvent(30002, width, preferredSize.height, 0, null, null, null);
            top += preferredSize.height;
        }
        Component component2;
        if((component2 = this.bottomChild) != null) {
            final Size preferredSize2 = component2.getPreferredSize(null);
            component2.bounds.x = left;
            // The bottom child sits flush against the bottom edge: a bottom edge of 320 and a
            // preferred height of 30 give y 290, and n2 becomes 290.
            component2.bounds.y = n2 - preferredSize2.height;
            component2.handleEvent(30002, width, preferredSize2.height, 0, null, null, null);
            n2 -= preferredSize2.height;
        }
        Component component3;
        if((component3 = this.fillChild) != null) {
            component3.bounds.x = left;
            component3.bounds.y = top;
            // The fill child gets what is left: with a 320-high container, zero insets, a 20-high
            // top and a 30-high bottom, it is placed at y 20 with height 290 - 20 = 270.
            component3.handleEvent(30002, width, n2 - top, 0, null, null, null);
        }
    }
    
    // Stacks the children at their preferred heights and sizes the container to fit
    public final void removeListener(final Container container) {
        final int left = this.insets.left;
        int top = this.insets.top;
        // Only the width comes from the container here; its current height is ignored and replaced
        // at the end.
        final int n = container.bounds.width - this.insets.right - left;
        // Width hint with zero height passed to getPreferredSize; Component's own version ignores
        // it.
        final Size size = new Size(n, 0);
        Component component;
        if((component = this.topChild) != null) {
            final Size preferredSize = component.getPreferredSize(size);
            component.bounds.x = left;
            component.bounds.y = top;
            component.handleEvent(30002, n, preferredSize.height, 0, null, null, null);
            top += preferredSize.height;
        }
        Component component2;
        // Unlike addListener, the fill child is stacked between top and bottom at its preferred
        // height rather than stretched.
        if((component2 = this.fillChild) != null) {
            final Size preferredSize2 = component2.getPreferredSize(size);
            component2.bounds.x = left;
            component2.bounds.y = top;
            component2.handleEvent(30002, n, preferredSize2.height, 0, null, null, null);
            top += preferredSize2.height;
        }
        Component component3;
        if((component3 = this.bottomChild) != null) {
            final Size preferredSize3 = component3.getPreferredSize(size);
            component3.bounds.x = left;
            component3.bounds.y = top;
            component3.handleEvent(30002, n, preferredSize3.height, 0, null, null, null);
            top += preferredSize3.height;
        }
        // Preferred heights of 20, 100 and 30 with zero insets place the children at y 0, 20 and
        // 120, and the container becomes 150 high.
        container.bounds.height = top + this.insets.bottom;
    }
    
    public final void reset() {
        this.topChild = null;
        this.fillChild = null;
        this.bottomChild = null;
    }
}
