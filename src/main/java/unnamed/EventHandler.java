package unnamed;

/**
 * The one callback of the package: an event code, three ints and three objects.
 */
public interface EventHandler {
    /**
     * The meaning of the three ints and three objects depends on the event code.
     */
    public int handleEvent(int event, int a, int b, int c, Object obj1, Object obj2, Object obj3);
}
