/*
 * Declares an event handler that can also be asked for an image by record id.
 */
package unnamed;

public interface AdImageRequester extends EventHandler
{
    void requestImage(final long p0, final EventHandler p1, final int p2);
}
