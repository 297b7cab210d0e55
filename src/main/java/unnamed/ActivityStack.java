/*
 * Keeps activities as a last-in-first-out stack on the vector: push appends and returns its
 * argument, while peek and pop work on the last element.
 */
package unnamed;

public final class ActivityStack extends ModCountVector
{
    public final Object push(Object activity)
    {
        addElement(activity);
        return activity;
    }

    public final Object pop()
    {
        final Object topActivity = peek();
        removeElementAt(size() - 1);
        return topActivity;
    }

    public final void removeItem(Object activity)
    {
        removeElement(activity);
    }

    public final Object peek()
    {
        return elementAt(size() - 1);
    }
}
