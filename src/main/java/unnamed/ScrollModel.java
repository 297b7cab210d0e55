/*
 * Declares what ScrollList needs from the content it scrolls: total height, offset computation and
 * clamping, mapping presses and drags to offsets, release notification, activation and the root
 * record.
 */
package unnamed;

public interface ScrollModel extends EventHandler
{
	
    public abstract int getTotalHeight();

    public abstract int indexAt(int i, int j, int k);

    public abstract int computeOffset(int i, int j);

    public abstract int clampOffset(int i);

    public abstract int dragOffset(int i, Point point, Point point1, int j);

    public abstract RecordData getRoot();

    public abstract void attach(Component component);

    public abstract void activate();

    public abstract void deactivate();

    public abstract void notifyRelease(Point point, Point point1);
}
