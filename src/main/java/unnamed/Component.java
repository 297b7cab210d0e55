/*
 * Base node of a tree of visual elements: each one holds a parent link, bounds whose x and y are
 * relative to the parent, an optional preferred size and state flags. Repaint requests climb the
 * parent chain, adding each level's offset, until the topmost node hands the region to the
 * MainCanvas singleton. Focus moves and child selection are likewise passed to the parent, and
 * handleEvent stores a new size (event 30002) or the attached flag (701002).
 */
package unnamed;

public class Component implements EventHandler {
    public int state;
    public boolean selected;
    public boolean visible;
    
    public Component() {
        this.visible = true;
        // Layouts write bounds.x and bounds.y directly, so every component starts with a Rect
        // rather than null.
        this.bounds = new Rect();
    }
    
    /**
     * A plain component has no children to move focus among, so the request goes to the parent; at
     * the top of the tree it does nothing.
     */
    public void moveFocusBack() {
        if(this.parent != null) {
            this.parent.moveFocusBack();
        }
    }
    
    public void moveFocusForward() {
        if(this.parent != null) {
            this.parent.moveFocusForward();
        }
    }
    
    public void onPointer(final Point point) {
        // needsRepaint is set before requestRepaint, which in a Container also re-activates the
        // focused child.
        this.needsRepaint = true;
        this.requestRepaint();
    }
    
    public void activate() {
        this.needsRepaint = true;
        this.requestRepaint();
    }
    
    protected void childSelected(final Component component) {
        if(this.parent != null) {
            // Passes itself, not the argument, so the parent sees this component as the chosen
            // child; Container.childSelected then switches its focus to it.
            this.parent.childSelected(this);
        }
    }
    
    public void deactivate() {
        this.needsRepaint = false;
        this.redraw();
    }
    
    public void requestRepaint() {
        this.repaint();
    }
    
    public void redraw() {
        this.repaint();
    }
    
    /**
     * Event 30002 copies width and height into bounds; 701002 sets added only when width is 1, so
     * 0 clears it. Other events are ignored, and the result is always 0.
     */
    public int handleEvent(final int n, final int width, final int height, final int n2, final Object o, final Object o2, final Object o3) {
        switch(n) {
            case 30002: {
                this.bounds.width = width;
                this.bounds.height = height;
                break;
            }
            case 701002: {
                this.added = width == 1; break;
            }
        }
        return 0;
    }
    
    public Component parent;
    public boolean added;
    public RecordData root;
    public boolean focusable;
    public boolean needsRepaint;
    public EventHandler listener;
    
    public RecordData getRoot() {
        return this.root;
    }
    
    public Size preferredSize;
    public Rect bounds;
    
    public final void setPreferredSize(final int width, final int height) {
        this.preferredSize = new Size(width, height);
    }
    
    /**
     * The size argument is ignored. A set preferred size is returned as the stored object;
     * otherwise a new Size is built from the current bounds.
     */
    public Size getPreferredSize(final Size size) {
        if(this.preferredSize != null) {
            return this.preferredSize;
        }
        return new Size(this.bounds.width, this.bounds.height);
    }
    
    public final void repaint() {
        // The region is one larger than the bounds in each dimension: a 100 by 20 component asks
        // for 101 by 21.
        this.propagateRepaint(this, 0, 0, this.bounds.width + 1, this.bounds.height + 1);
    }
    
    public final void repaintRegion(final Rect rect) {
        this.propagateRepaint(this, rect.x, rect.y, rect.width + 1, rect.height + 1);
    }
    
    public final void repaint(final int x, final int y, final int width, final int height) {
        this.propagateRepaint(this, x, y, width, height);
    }
    
    /**
     * Each level adds its own bounds origin, turning the region into its parent's coordinates. For
     * example, a child at (10,5) inside a root at (0,40) that repaints from (2,3) reaches the
     * canvas as (12,48).
     */
    public void propagateRepaint(final Component component, final int x, final int y, final int width, final int height) {
        if(this.parent != null) {
            this.parent.propagateRepaint(this, this.bounds.x + x, this.bounds.y + y, width, height);
        } else {
            MainCanvas.getInstance().markDirty(this, this.bounds.x + x, this.bounds.y + y, width, height);
            MainCanvas.getInstance().schedule(this);
        }
    }
    
    public final Rect getAbsoluteBounds() {
        return this.toAbsolute(new Rect(0, 0, this.bounds.width, this.bounds.height));
    }
    
    /**
     * Sums the origins of this component and every ancestor, including the topmost one, onto the
     * rect.
     */
    private Rect toAbsolute(final Rect rect) {
        Component parent = this;
        while(true) {
            rect.x += parent.bounds.x;
            rect.y += parent.bounds.y;
            if(parent.parent == null) {
                break;
            }
            parent = parent.parent;
        }
        return rect;
    }
    
    public final Component getRootComponent() {
        Component parent;
        for(parent = this; parent.parent != null; parent = parent.parent) {
        }
        return parent;
    }
    
    public final boolean intersects(final int otherX, final int otherY, final int otherWidth, final int otherHeight) {
        final int width = this.bounds.width;
        final int height = this.bounds.height;
        // An OR of the four ints is negative exactly when at least one of them is, so any negative
        // size rules out an overlap.
        if((otherWidth | otherHeight | width | height) < 0) {
            return false;
        }
        // Both extents are compared on each axis; a far edge that wraps below its origin counts
        // as reaching past it.
        final int x = this.bounds.x;
        final int y = this.bounds.y;
        final int otherRight = otherWidth + otherX;
        final int otherBottom = otherHeight + otherY;
        final int right = width + x;
        final int bottom = height + y;
        // Touching edges do not count: bounds (0,0,10,10) against (10,0,5,5) fails on right 10 >
        // 10. The other rectangle must be in the same coordinates as bounds, that is, the
        // parent's.
        return (otherRight < otherX || otherRight > x) && (otherBottom < otherY || otherBottom > y) && (right < x || right > otherX) && (bottom < y || bottom > otherY);
    }
    
    public boolean contains(final int n, final int n2) {
        return this.bounds.contains(n, n2);
    }
    
    public void dispose() {
    }
}
