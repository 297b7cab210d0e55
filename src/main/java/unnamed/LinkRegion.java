/*
 * Builds a link's focus area from up to three boxes of its LineLayout, and fills those boxes in
 * light blue when repainted. setLink must run before init, because init reads link.
 */
package unnamed;

/**
 * The focusable area of one link, taken from the boxes its LineLayout works out; painted
 * highlighted while active.
 */
public final class LinkRegion extends Component {
    public String id;
    public String href;
    public LineLayout link;

    public final void setLink(LineLayout link) {
        this.link = link;
        // This back-reference lets LinkTag.shift run init again after it moves the boxes.
        link.owner = this;
    }

    public final void init() {
        Rect r = link.firstBounds;
        // With no first box, the region gets empty bounds and cannot take focus.
        focusable = r != null;
        if (r == null) {
            bounds = new Rect();
            return;
        }
        if (link.lastBounds != null) {
            // The bounds cover every box present. For example, (0,0,50,10) and (0,12,30,10) give
            // (0,0,50,22).
            r = r.union(link.lastBounds);
        }
        if (link.tailBounds != null) {
            r = r.union(link.tailBounds);
        }
        bounds = r;
    }

    public final int handleEvent(int event, int a, int b, int c, Object o1, Object o2, Object o3) {
        if (event == 30003) {
            if (needsRepaint) {
                GraphicsWrapper g = (GraphicsWrapper) o1;
                g.setColor(0xc6d8f4);
                fill(g, link.firstBounds);
                fill(g, link.lastBounds);
                fill(g, link.tailBounds);
            }
            return 0;
        }
        return super.handleEvent(event, a, b, c, o1, o2, o3);
    }

    private void fill(GraphicsWrapper g, Rect r) {
        if (r != null) {
            // The boxes share the coordinate space of bounds, so subtracting its origin draws them
            // relative to this component.
            g.fillRect(r.x - bounds.x, r.y - bounds.y, r.width, r.height);
        }
    }
}
