package unnamed;

import java.util.Vector;

/**
 * Hands each event on to every listener added, in the order they were added.
 */
public final class AdCache implements EventHandler {
    private final Vector listeners = new Vector();

    public final void addListener(EventHandler listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void removeListener(EventHandler listener) {
        listeners.removeElement(listener);
    }

    /**
     * Returns the first non-zero result; listeners may add or remove themselves meanwhile.
     */
    public final int handleEvent(int event, int a, int b, int c, Object obj1, Object obj2, Object obj3) {
        // Dispatch runs over a snapshot, so listeners that add or remove themselves during a call
        // do not disturb this round. Every listener is still called after a non-zero result.
        EventHandler[] copy = new EventHandler[listeners.size()];
        listeners.copyInto(copy);
        int result = 0;
        for (int i = 0; i < copy.length; ++i) {
            int r = copy[i].handleEvent(event, a, b, c, obj1, obj2, obj3);
            if (result == 0) {
                result = r;
            }
        }
        return result;
    }
}
