package unnamed;

/**
 * One piece of an ItemLayoutPanel: a skin image, a text or a filled box, placed by margins inside
 * the panel or inside its parent item. A margin of -1 is unset; bounds holds the placed area.
 */
public final class LayoutItem {
    /**
     * An item with no margins set is placed at 0, 0 in its natural size.
     */
    public Insets margins = new Insets(-1, -1, -1, -1);
    /**
     * A zero width or height is worked out from the margins or the content.
     */
    public Size size = new Size();
    public Object content;
    public EventHandler handler;
    public LayoutItem parent;
    public int weight;
    public boolean hasHandler;
    public int color;
    public boolean filled;
    public Rect bounds = new Rect();
}
