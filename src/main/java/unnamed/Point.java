package unnamed;

/**
 * A position.
 */
public final class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    public final Point copy() {
        return new Point(x, y);
    }

    /**
     * The same position seen from an origin at (dx, dy).
     */
    public final Point relativeTo(int dx, int dy) {
        // For example, (10, 20) relative to (4, 5) is (6, 15).
        return new Point(x - dx, y - dy);
    }
}
