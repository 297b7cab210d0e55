/*
 * Carries a refresh interval, locators, their count and an index.
 */
package unnamed;

public final class AdLocatorList
{
    public int interval;
    public AdLocator[] locators;
    public int index;
    public int count;
}
