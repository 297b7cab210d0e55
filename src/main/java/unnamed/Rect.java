/*
 * Holds a rectangle in mutable public fields. union builds a new rectangle and contains tests a
 * point against it.
 */
package unnamed;

/**
 * A rectangle: origin and size.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public final Rect union(Rect r) {
        int x1 = Math.min(x, r.x);
        int y1 = Math.min(y, r.y);
        // The result is the smallest box that covers both. For example, (0,0,10,10) and
        // (5,5,10,10) give (0,0,15,15).
        return new Rect(x1, y1, Math.max(x + width, r.x + r.width) - x1, Math.max(y + height, r.y + r.height) - y1);
    }

    public final boolean contains(int px, int py) {
        // The right and bottom edges are excluded, so x 0 with width 10 covers 0 to 9.
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
