/*
 * Holds one ad locator's url and the long value stored for it.
 */
package unnamed;

public final class AdLocator
{
    public String url;
    public long lastUpdated;
}
