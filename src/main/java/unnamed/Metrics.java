/*
 * Base class with one public int, size; HtmlBox.metrics holds this type.
 */
package unnamed;

public class Metrics {
    public int size;
}
