/*
 * Holds one application-wide AppHolder, created in the static initializer, which owns the single
 * DisplayList that getStore returns.
 */
package unnamed;

public final class AppHolder {

    private static AppHolder instance;
    private DisplayList store;

    public AppHolder() {
        new IntHashMap();
        store = new DisplayList();
    }

    public static AppHolder getInstance() {
        return instance;
    }

    public final DisplayList getStore() {
        return store;
    }

    static {
        instance = new AppHolder();
    }
}
