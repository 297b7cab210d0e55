/*
 * ChildContainer whose every callback does nothing, so it never positions or records children.
 */
package unnamed;

public final class NullLayout implements ChildContainer
{

    public void insertChild(Component child, int constraints)
    {
    }

    public void addChild(Component child)
    {
    }

    public void addListener(Container cont)
    {
    }

    public void removeListener(Container cont)
    {
    }

    public void reset()
    {
    }

}
