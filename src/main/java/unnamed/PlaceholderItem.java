/*
 * A Scene subclass that supplies no view: getView always returns null.
 */
package unnamed;

public class PlaceholderItem extends Scene {

    public final Component getView() {
        return null;
    }

}
