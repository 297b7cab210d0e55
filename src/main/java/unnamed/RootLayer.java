package unnamed;

public class RootLayer extends SoftKeyBar {
    public EventHandler next;
    
    public RootLayer(final ChildContainer layout) {
        super(layout);
    }
    
    /**
     * Puts this layer in front of the root's previous owner, which it remembers to pass events on
     * to.
     */
    public final void attachRoot(final RecordData root) {
        this.root = root;
        this.next = this.root.owner;
        this.root.owner = this;
    }
    
    @Override
    public int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch(n) {
            // Removes this layer from the canvas and forwards the event to the previous owner with
            // this layer's target in place of o.
            case 900000: {
                MainCanvas.getInstance().removeWidget(this);
                return this.next.handleEvent(n, n2, n3, n4, this.target, o2, o3);
            }
            default: {
                return super.handleEvent(n, n2, n3, n4, o, o2, o3);
            }
        }
    }
}
