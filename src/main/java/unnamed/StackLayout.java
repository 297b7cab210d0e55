/*
 * Lays out an ordered list of children around one selected child: visible children before it are
 * stacked down from the top at their preferred heights, those after it up from the bottom, and the
 * selected one takes the space between. insertChild decides the order and which child is selected,
 * addChild removes one, and reset clears both. addListener fits everything to the container's
 * current size, while removeListener sizes the selected child to its preferred height, capped by
 * the space left, and sets the container's height. Children are sized with event 30002.
 */
package unnamed;

public final class StackLayout implements ChildContainer {
    /**
     * Order of children; the selected child's position divides the top group from the bottom
     * group.
     */
    private ModCountVector children;
    private Component selected;
    private Insets insets;
    
    public StackLayout() {
        this(0, 0, 0, 0);
    }
    
    public StackLayout(final int gap) {
        this(0, 0, 0, 0);
    }
    
    private StackLayout(final int left, final int top, final int right, final int bottom) {
        this.insets = new Insets(left, top, right, bottom);
        this.children = new ModCountVector();
    }
    
    public final void insertChild(final Component component, final int n) {
        // A child for the top goes in above the filling one (1), even when added after it.
        this.children.insertElementAt(component, n != 1 && this.selected != null ? this.children.indexOf(this.selected) : this.children.size());
        // Slot 1 appends the child and makes it the selected one, so an earlier selected child
        // moves into the top group. Any other slot inserts before the selected child, or appends
        // when none is selected.
        if(n == 1) {
            this.selected = component;
        }
    }
    
    // Drops the component from the stack
    public final void addChild(final Component component) {
        this.children.removeElement(component);
        // Clearing selected makes later insertions append and leaves no fill child.
        if(this.selected == component) {
            this.selected = null;
        }
    }
    
    // Children before the selected one go on top, those after it at the bottom, the selected one fills the rest
    public final void addListener(final Container container) {
        final int left = this.insets.left;
        int top = this.insets.top;
        final int right = container.bounds.width - this.insets.right;
        int bottom = container.bounds.height - this.insets.bottom;
        final int width = right - left;
        boolean b = false;
        int selectedIndex;
        int n4 = selectedIndex = 0;
        // With height 300, zero insets, a 20-high child, then the selected child, then a 40-high
        // child, the first goes at y 0, the last at y 260, and the selected one at y 20 with
        // height 240.
        for(int i = 0; i < this.children.size(); ++i) {
            Component component;
            if((component = (Component)this.children.elementAt(i)).visible) {
                // Stops at the selected child; its index, selectedIndex, splits top from bottom children.
                if((n4 = (component == this.selected ? 1 : 0)) != 0) {
                    b = true;
                    selectedIndex = i;
                    break;
                }
                final Size preferredSize = component.getPreferredSize(null);
                component.bounds.y = top;
                component.bounds.x = left;
                component.handleEvent(30002, width, preferredSize.height, 0, null, null, null);
                top += preferredSize.height;
            }
        }
        // If the selected child is hidden or null, the first loop has already placed every visible
        // child at the top and no bottom group is laid out.
        if(b) {
            // Walks back from the end so each child sits directly above the one placed before it.
            for(int j = this.children.size() - 1; j > selectedIndex; --j) {
                Component component2;
                if((component2 = (Component)this.children.elementAt(j)).visible) {
                    final Size preferredSize2 = component2.getPreferredSize(null);
                    bottom -= preferredSize2.height;
                    component2.bounds.x = left;
                    component2.bounds.y = bottom;
                    component2.handleEvent(30002, width, preferredSize2.height, 0, null, null, null);
                }
            }
        }
        Component selected;
        // The selected child is placed whenever it is set, even if hidden.
        if((selected = this.selected) != null) {
            selected.bounds.x = left;
            this.selected.bounds.y = top;
            this.selected.handleEvent(30002, width, bottom - top, 0, null, null, null);
        }
    }
    
    // Same arrangement at preferred sizes; the container's height is set to fit
    public final void removeListener(final Container container) {
        final int left = this.insets.left;
        final int top = this.insets.top;
        final int right = container.bounds.width - this.insets.right;
        int bottom = container.bounds.height - this.insets.bottom;
        final int width = right - left;
        boolean b = false;
        int selectedIndex = 0;
        // Width hint with zero height passed to each getPreferredSize.
        final Size size = new Size(width, 0);
        int y = top;
        for(int i = 0; i < this.children.size(); ++i) {
            Component component;
            if((component = (Component)this.children.elementAt(i)).visible) {
                if((selectedIndex = ((component == this.selected) ? 1 : 0)) != 0) {
                    b = true;
                    selectedIndex = i;
                    break;
                }
                final Size preferredSize = component.getPreferredSize(size);
                component.bounds.y = y;
                component.bounds.x = left;
                component.handleEvent(30002, width, preferredSize.height, 0, null, null, null);
                y += preferredSize.height;
            }
        }
        if(b) {
            // Bottom children are placed from the container's current bottom edge and are not
            // added to y.
            for(int j = this.children.size() - 1; j > selectedIndex; --j) {
                Component component2;
                if((component2 = (Component)this.children.elementAt(j)).visible) {
                    final Size preferredSize2 = component2.getPreferredSize(size);
                    bottom -= preferredSize2.height;
                    component2.bounds.x = left;
                    component2.bounds.y = bottom;
                    component2.handleEvent(30002, width, preferredSize2.height, 0, null, null, null);
                }
            }
        }
        if(this.selected != null) {
            final Size preferredSize3 = this.selected.getPreferredSize(size);
            this.selected.bounds.x = left;
            this.selected.bounds.y = y;
            // Capped by the space below y in the container's full height: with a current height of
            // 300 and y at 20, a 500-high preference gets 280 and a 100-high one gets 100.
            this.selected.handleEvent(30002, width, Math.min(preferredSize3.height, container.bounds.height - y), 0, null, null, null);
            y += this.selected.bounds.height;
        }
        // The 100-high case above gives y 120 and, with zero insets, a container height of 120.
        container.bounds.height = y + this.insets.bottom;
    }
    
    public final void reset() {
        // Empties the list and drops the selected child.
        this.children.removeAllElements();
        this.selected = null;
    }
}
