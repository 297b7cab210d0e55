/*
 * Works in two phases around an a tag. At the opening it puts a fresh LineGroup, bound to its
 * LineLayout, in place of the current group, so that later items collect in it. At the closing it
 * puts the outer group back. render swaps colours item by item, and shift moves the link's boxes
 * sideways.
 */
package unnamed;

/**
 * An a tag: groups the items laid out up to its closing tag, and paints them in the link colour.
 */
public final class LinkTag extends TagHandler {
    public LineLayout link = new LineLayout();
    private LineGroup group;
    private LineGroup outer;
    private int oldColor;

    public final void handle(int phase, TextSlot text) {
        if (phase == 1) {
            group = new LineGroup();
            group.layout = link;
            // Any phase other than 1 reads group and outer, so phase 1 must have run first.
            outer = text.group;
            text.group = group;
        } else {
            text.group = outer;
            group.ready = true;
            // When the group's count is still zero on closing, the layout runs at once.
            if (group.count == 0) {
                link.layoutGroup(group);
            }
        }
    }

    public final void render(GraphicsWrapper g, int x, int y, HtmlBox item) {
        if (item.type != 2) {
            // An item whose type is not 2 saves the current colour before switching to blue, and a
            // type-2 item restores it. The two must arrive in that order.
            oldColor = g.graphics.getColor();
            g.setColor(0x0000ee);
        } else {
            g.setColor(oldColor);
        }
    }

    public final void shift(int dx) {
        move(link.firstBounds, dx);
        move(link.lastBounds, dx);
        move(link.tailBounds, dx);
        if (link.owner != null) {
            // Running init again keeps the LinkRegion's bounds on the moved boxes.
            link.owner.init();
        }
    }

    private static void move(Rect r, int dx) {
        if (r != null) {
            r.x += dx;
        }
    }
}
