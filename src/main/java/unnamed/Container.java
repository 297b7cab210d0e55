/*
 * Component that owns an ordered list of children and hands their placement to a ChildContainer
 * layout, whose addListener runs after resizes and after insertions and removals while attached.
 * Focus is tracked by both the focused reference and focusIndex, its position in children;
 * activate and deactivate on the children, followed by repaint, mark each change. handleEvent
 * resizes and lays out, paints itself and then each attached visible child through a translated
 * and clipped graphics object, forwards some events to the focused child, and hit-tests
 * point-carrying events against child bounds. The attached state set by event 701002 passes down
 * the whole subtree.
 */
package unnamed;

public class Container extends Component {
    public int background;
    /**
     * Index in children of the focused child; it is 0 while the container is empty, so
     * requestRepaint, redraw and insertChild check it against children.size() before reading.
     */
    public int focusIndex;
    public Component focused;
    public ModCountVector children;
    public ChildContainer layout;
    /**
     * Optional handler that sees each 30002 resize before the container stores it.
     */
    public EventHandler handler;
    
    public Container() {
        // Uses a BorderLayout with zero insets when no layout is given.
        this(new BorderLayout());
    }
    
    public Container(final ChildContainer layout) {
        this.layout = layout;
        this.background = 16777215;
        this.children = new ModCountVector();
    }
    
    /**
     * Reached from a child's childSelected with the child as argument. The call to super sends
     * this container up first, so selection settles from the top down; then the previous focus is
     * deactivated and the matching child is activated, both repainted. A component that is not a
     * child changes nothing here.
     */
    protected final void childSelected(final Component component) {
        super.childSelected(this);
        for(int i = 0; i < this.children.size(); ++i) {
            final Component focused;
            if((focused = (Component)this.children.elementAt(i)).equals(component)) {
                if(this.focused != null) {
                    this.focused.deactivate();
                    this.focused.repaint();
                }
                (this.focused = component).activate();
                this.focused.repaint();
                this.focusIndex = i;
                break;
            }
        }
    }
    
    public final void requestRepaint() {
        super.requestRepaint();
        // Re-activates the focused child after repainting; since that child's activate calls its
        // own requestRepaint, this walks down the whole focus chain. The range check covers an
        // empty container.
        if(this.focusIndex < this.children.size()) {
            ((Component)this.children.elementAt(this.focusIndex)).activate();
        }
    }
    
    public final void redraw() {
        super.redraw();
        // Same re-activation after redraw, so deactivating a container still leaves its focused
        // child marked active.
        if(this.focusIndex < this.children.size()) {
            ((Component)this.children.elementAt(this.focusIndex)).activate();
        }
    }
    
    public final void moveFocusBack() {
        // Scans backward for the nearest focusable child. With A focusable, B not, and C focused
        // at index 2, the scan skips B and moves focus to A at index 0.
        for(int focusIndex = this.focusIndex - 1; focusIndex >= 0; --focusIndex) {
            final Component focused;
            if((focused = (Component)this.children.elementAt(focusIndex)).focusable) {
                focused.activate();
                focused.repaint();
                this.focused = focused;
                final Component component;
                (component = (Component)this.children.elementAt(this.focusIndex)).deactivate();
                component.repaint();
                this.focusIndex = focusIndex;
                return;
            }
        }
        // No focusable child comes before this one, so the request goes to the parent, which moves
        // among its own children.
        super.moveFocusBack();
    }
    
    public final void moveFocusForward() {
        // Mirror of moveFocusBack, scanning toward the end of children and handing the request to
        // the parent when none is found.
        for(int focusIndex = this.focusIndex + 1; focusIndex < this.children.size(); ++focusIndex) {
            final Component focused;
            if((focused = (Component)this.children.elementAt(focusIndex)).focusable) {
                this.focused = focused;
                this.focused.activate();
                this.focused.repaint();
                final Component component;
                (component = (Component)this.children.elementAt(this.focusIndex)).deactivate();
                component.repaint();
                this.focusIndex = focusIndex;
                return;
            }
        }
        super.moveFocusForward();
    }
    
    public void relayout() {
        this.layout.addListener(this);
        this.repaint();
    }
    
    public int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch(n) {
            // Replaces Component's handling: the handler is told first, the new size is stored,
            // and the layout then places the children inside it.
            case 30002: {
                if(this.handler != null) {
                    this.handler.handleEvent(n, n2, n3, n4, o, o2, o3);
                }
                this.bounds.width = n2;
                this.bounds.height = n3;
                this.layout.addListener(this);
                break;
            }
            case 30003: {
                final GraphicsWrapper graphicsWrapper;
                final Rect clipArea = new Rect();
                (graphicsWrapper = (GraphicsWrapper)o).setColor(this.background);
                graphicsWrapper.fillRect(0, 0, this.bounds.width, this.bounds.height);
                graphicsWrapper.getClipArea(clipArea);
                for(int k = 0; k < this.children.size(); ++k) {
                    final Component component;
                    // Only attached and visible children are painted, in index order, so later
                    // children draw over earlier ones.
                    if((component = (Component)this.children.elementAt(k)).added && component.visible) {
                        boolean rectIntersectsClip;
                        if(rectIntersectsClip = graphicsWrapper.rectIntersectsClip(component.bounds.x, component.bounds.y, component.bounds.width, component.bounds.height)) {
                            graphicsWrapper.translate(component.bounds.x, component.bounds.y);
                            // The child paints in its own coordinates, limited to its bounds; the
                            // translation is undone right after.
                            graphicsWrapper.clipRect(0, 0, component.bounds.width, component.bounds.height);
                            component.handleEvent(30003, n2, n3, n4, graphicsWrapper, o2, o3);
                            graphicsWrapper.translate(-component.bounds.x, -component.bounds.y);
                        }
                        // Restoring the saved clip after every child keeps one child's clip from
                        // narrowing the next.
                        graphicsWrapper.setClipArea(clipArea);
                    }
                }
                break;
            }
            case 60001:
            case 60002:
            case 60003: {
                // Events 60001 to 60003 go only to the focused child and are dropped when there is
                // none.
                if(this.focused != null) {
                    this.focused.handleEvent(n, n2, n3, n4, o, o2, o3);
                }
                break;
            }
            case 600010:
            case 600011:
            case 600012: {
                // o and o2 are Points in this container's coordinates. Each child containing the
                // first point gets the event with both points converted by relativeTo against its
                // origin. The loop does not stop at the first hit, so overlapping children all
                // receive it.
                final Point point = (Point)o;
                final Point point2 = (Point)o2;
                for(int l = 0; l < this.children.size(); ++l) {
                    final Component component2;
                    if((component2 = (Component)this.children.elementAt(l)).bounds.contains(point.x, point.y)) {
                        component2.handleEvent(n, n2, n3, n4, point.relativeTo(component2.bounds.x, component2.bounds.y), point2.relativeTo(component2.bounds.x, component2.bounds.y), o3);
                        // A hit on a focusable child other than the current one moves focus to it:
                        // onPointer runs first, then the child at the old focusIndex is
                        // deactivated.
                        if(l != this.focusIndex && component2.focusable) {
                            component2.onPointer(point.relativeTo(component2.bounds.x, component2.bounds.y));
                            component2.repaint();
                            this.focused = component2;
                            final Component component3;
                            (component3 = (Component)this.children.elementAt(this.focusIndex)).deactivate();
                            component3.repaint();
                            this.focusIndex = l;
                        }
                    }
                }
                break;
            }
            case 701000:
            case 701001: {
                // 701000 and 701001 stop here and are not passed to Component's handler.
                break;
            }
            case 701002: {
                // Sets added from n2 (1 attaches, 0 detaches), then passes the same event to every
                // child so the whole subtree follows.
                super.handleEvent(n, n2, n3, n4, o, o2, o3);
                for(int n5 = 0; n5 < this.children.size(); ++n5) {
                    ((Component)this.children.elementAt(n5)).handleEvent(n, n2, n3, n4, o, o2, o3);
                }
                break;
            }
            default: {
                return super.handleEvent(n, n2, n3, n4, o, o2, o3);
            }
        }
        return 0;
    }
    
    public final void focus(final Component component) {
        // The parent selects this container first, so focus holds along the whole path from the
        // top.
        if(this.parent != null) {
            this.parent.childSelected(this);
        }
        for(int i = 0; i < this.children.size(); ++i) {
            final Component component2;
            // Focus changes only when the component is a child and is not already focused at its
            // index; the new one is selected and activated before the old one is cleared.
            if((component2 = (Component)this.children.elementAt(i)) == component && (this.focusIndex != i || this.focused == null)) {
                component.selected = true;
                component.activate();
                component.repaint();
                if(this.focused != null) {
                    this.focused.selected = false;
                    this.focused.deactivate();
                    this.focused.repaint();
                }
                this.focusIndex = i;
                break;
            }
        }
        // Assigned even when the component was not found among children.
        this.focused = component;
    }
    
    public void addChild(final Component component) {
        // Slot 0 puts the child in the fill slot of a BorderLayout; a StackLayout places it before
        // its selected child, or at the end when there is none.
        this.insertChild(component, "", 0);
    }
    
    public final void insertChild(final Component component, final String s, int focusIndex) {
        boolean focusable = false;
        // The new child takes focus unless the child at focusIndex is focusable. For the first
        // child of an empty container, 0 is not less than 0, so it is focused at index 0 whether
        // or not it is focusable itself.
        if(this.focusIndex < this.children.size()) {
            Component component2;
            focusable = (component2 = (Component)this.children.elementAt(this.focusIndex)).focusable;
        }
        this.children.addElement(component);
        component.parent = this;
        if(!focusable) {
            this.focusIndex = this.children.size() - 1;
            component.selected = true;
            component.activate();
            if(this.focused != null) {
                this.focused.selected = false;
                this.focused.deactivate();
            }
            this.focused = component;
        }
        if(this.layout != null) {
            // The int argument is passed on as the layout slot.
            this.layout.insertChild(component, focusIndex);
        }
        // Every inserted child gets 701000; only when this container is attached does it also get
        // 701002 with 1, followed by layout and repaint.
        component.handleEvent(701000, 0, 0, 0, null, null, null);
        if(this.added) {
            component.handleEvent(701002, 1, 0, 0, null, null, null);
            this.layout.addListener(this);
            this.repaint();
        }
    }
    
    public final void removeChild(final Component component) {
        // Nothing happens when the component is not a child.
        if(this.children.removeElement(component)) {
            component.parent = null;
            if(this.focused == component) {
                int i;
                for(i = 0; i < this.children.size(); ++i) {
                    Component focused;
                    if((focused = (Component)this.children.elementAt(i)).focusable) {
                        focused.activate();
                        focused.repaint();
                        this.focused = focused;
                        component.deactivate();
                        component.repaint();
                        this.focusIndex = i;
                        break;
                    }
                }
                // No focusable child is left, so focus moves on in the parent
                if(i >= this.children.size()) {
                    super.moveFocusForward();
                }
            }
            // 701002 with 0 clears added on the removed child and, for a container, on its
            // subtree; 701001 follows.
            component.handleEvent(701002, 0, 0, 0, null, null, null);
            component.handleEvent(701001, 0, 0, 0, null, null, null);
            if(this.layout != null) {
                // The layout's addChild drops the component from its slots or list.
                this.layout.addChild(component);
            }
            // An attached container lays out again and repaints.
            if(this.added) {
                if(this.layout != null) {
                    this.layout.addListener(this);
                }
                this.repaint();
            }
        }
    }
    
    public final RecordData getRoot() {
        // Prefers the root reported by the focused child, which in a nested container follows its
        // own focus, and falls back to this container's field.
        if(this.focused != null && this.focused.getRoot() != null) {
            return this.focused.getRoot();
        }
        return super.getRoot();
    }

    @Override
    public final void dispose() {
        // Disposes each non-null child, which recurses through nested containers; the children
        // list stays filled.
        for(int i = 0; i < this.children.size(); ++i) {
            Component component;
            if((component = (Component)this.children.elementAt(i)) != null) {
                component.dispose();
            }
        }
    }
}
