/*
 * Declares paired methods that save and restore state through a Config.
 */
package unnamed;

public interface Identifier
{
    public void writeTo(Config config);

    public void readFrom(Config config);
}
