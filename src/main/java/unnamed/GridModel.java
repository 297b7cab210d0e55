/*
 * Content contract for ScrollPane: the pane registers itself through setContainer, then asks the
 * model for positions and content size while it scrolls and drags.
 */
package unnamed;

public interface GridModel extends EventHandler {
    void setContainer(Component container);

    boolean canDrag();

    Point scrollTo(int x, int y);

    Point resizeView(int width, int height);

    Point adjustPosition(Point position, int action);

    Size getContentSize();

    Point dragPosition(Point start, Point position, int s);

    void startDrag();

    RecordData getRoot();

    void endDrag();
}
