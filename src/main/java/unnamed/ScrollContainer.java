/*
 * Lays out children in content coordinates and paints them shifted up by scrollY, acting as the
 * scroll model of the ScrollList that attaches it. The owner passes the viewport size to
 * computeOffset, then turns key actions into new offsets through indexAt and bounds them with
 * clampOffset. indexAt moves focus to the next visible focusable child in the key's direction when
 * that child lies near the viewport, and otherwise scrolls by a step. Taps are mapped back to a
 * child by notifyRelease, and child repaint rectangles are shifted back into viewport coordinates.
 */
package unnamed;

/**
 * Container whose children are laid out in content coordinates and shown scrolled by scrollY
 * inside the ScrollList it is attached to; keys move the focus between children or scroll.
 */
public class ScrollContainer extends Container implements ScrollModel {
    /**
     * Content y shown at the top of the viewport; clampOffset keeps it between 0 and contentHeight
     * minus the viewport height.
     */
    public int scrollY;
    /**
     * Height of all children together; clampOffset uses it as the lower scroll limit.
     */
    public int contentHeight;
    public ScrollList scrollOwner;

    public ScrollContainer(ChildContainer layout) {
        super(layout);
    }

    public void onItemFocused(Component child) {
    }

    /**
     * The owner must be a ScrollList, or the cast throws ClassCastException.
     */
    public final void attach(Component owner) {
        parent = owner;
        scrollOwner = (ScrollList) owner;
    }

    public final int getTotalHeight() {
        return contentHeight;
    }

    /**
     * The viewport size is stored before clamping because clampOffset reads bounds.height.
     */
    public int computeOffset(int width, int height) {
        bounds.width = width;
        bounds.height = height;
        layout.addListener(this);
        return clampOffset(scrollY);
    }

    /**
     * Example: contentHeight 500, height 200, offset 350 gives min(350, 300) = 300; offset -20
     * gives 0. Content shorter than the viewport always clamps to 0. It repaints only when the
     * value changed.
     */
    public final int clampOffset(int offset) {
        int old = scrollY;
        scrollY = Math.max(0, Math.min(offset, contentHeight - bounds.height));
        if (old != scrollY) {
            repaint();
        }
        return scrollY;
    }

    public final int indexAt(int offset, int event, int action) {
        // Action 8 never scrolls; with event 60001 it reports the focused child, if focusable, to
        // onItemFocused.
        if (action == 8) {
            if (event == 60001 && focusIndex < children.size() && ((Component) children.elementAt(focusIndex)).focusable) {
                onItemFocused((Component) children.elementAt(focusIndex));
            }
            return offset;
        }
        // Only action 1 (up, dir -1) and action 6 (down, dir +1) move focus or scroll.
        if (action != 1 && action != 6) {
            return offset;
        }
        int dir = action == 1 ? -1 : 1;
        // At least one font line or a third of the viewport; a 240-pixel viewport with 16-pixel
        // text gives 80.
        int step = Math.max(FontCache.fontHeight, bounds.height / 3);
        for (int i = focusIndex + dir; i >= 0 && i < children.size(); i += dir) {
            Component c = (Component) children.elementAt(i);
            if (!c.focusable || !c.visible) {
                continue;
            }
            // A candidate more than one step outside the viewport ends the search, so the view
            // scrolls by a step instead of jumping far.
            if (c.bounds.y + c.bounds.height < offset - step || c.bounds.y > offset + bounds.height + step) {
                break;
            }
            focus(c);
            repaint();
            // A child above the top is aligned to the top; one below the bottom is scrolled just
            // into view without pushing its top out. Example: offset 0, height 200, child y 180
            // height 40 gives min(180, 20) = 20.
            if (c.bounds.y < offset) {
                return c.bounds.y;
            }
            if (c.bounds.y + c.bounds.height > offset + bounds.height) {
                return Math.min(c.bounds.y, c.bounds.y + c.bounds.height - bounds.height);
            }
            return offset;
        }
        // No reachable child: scroll one step; the result is not clamped here.
        return offset + dir * step;
    }

    /**
     * Dragging leaves the offset unchanged.
     */
    public final int dragOffset(int event, Point start, Point position, int offset) {
        return offset;
    }

    /**
     * position is in viewport coordinates, so scrollY is added to test content bounds; the first
     * matching child wins.
     */
    public final void notifyRelease(Point start, Point position) {
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c.focusable && c.visible && c.bounds.contains(position.x, position.y + scrollY)) {
                focus(c);
                repaint();
                onItemFocused(c);
                return;
            }
        }
    }

    public void propagateRepaint(Component c, int x, int y, int width, int height) {
        // Children report content coordinates, so scrollY is subtracted; the container's own
        // rectangle is already in viewport terms.
        super.propagateRepaint(c, x, c == this ? y : y - scrollY, width, height);
    }

    public int handleEvent(int event, int a, int b, int c, Object o1, Object o2, Object o3) {
        // Only event 30003, painting, is handled here; all others go to Container.
        if (event != 30003) {
            return super.handleEvent(event, a, b, c, o1, o2, o3);
        }
        GraphicsWrapper g = (GraphicsWrapper) o1;
        g.setColor(background);
        g.fillRect(0, 0, bounds.width, bounds.height);
        if (handler != null) {
            handler.handleEvent(event, a, b, c, g, this, null);
        }
        // The clip is saved so each child is drawn from the same clip after the previous one
        // narrowed it.
        Rect clip = new Rect();
        g.getClipArea(clip);
        for (int i = 0; i < children.size(); i++) {
            Component child = (Component) children.elementAt(i);
            int y = child.bounds.y - scrollY;
            // Children outside the clip are skipped; each one drawn is translated to its scrolled
            // position and clipped to its own size.
            if (child.visible && g.rectIntersectsClip(child.bounds.x, y, child.bounds.width, child.bounds.height)) {
                g.translate(child.bounds.x, y);
                g.clipRect(0, 0, child.bounds.width, child.bounds.height);
                child.handleEvent(event, a, b, c, g, o2, o3);
                g.translate(-child.bounds.x, -y);
                g.setClipArea(clip);
            }
        }
        return 0;
    }
}
