package unnamed;

/**
 * Intercepts a navigation; returns true when it handled the argument itself.
 */
public interface Listener {
    /**
     * True means the argument is fully handled and needs nothing more from the caller.
     */
    public boolean handle(Object arg);
}
