/*
 * Holds a margin for each of the four sides; EMPTY is a shared all-zero instance, and setMargin
 * gives every side the same value.
 */
package unnamed;

/**
 * Margins on the four sides.
 */
public final class Insets {
    public static final Insets EMPTY = new Insets();
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Insets() {
    }

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final void setMargin(int margin) {
        left = top = right = bottom = margin;
    }
}
