/*
 * Entry source installed in data slot 4 by AccountPointHandler. It only creates empty
 * PointHistoryEntry objects and reports no index as valid or contained. Every buffer operation and
 * flush throws RuntimeException, so getEntry is the only method that returns a usable result.
 */
package unnamed;

public final class PointHistoryStore implements EntrySource
{

    public PointHistoryStore()
    {
    }

    public final boolean isValid(int index)
    {
        return false;
    }

    public final boolean containsEntry(int index)
    {
        return false;
    }

    public final ListItem getEntry(int index)
    {
        return new PointHistoryEntry();
    }

    public final RecipientState newBuffer()
    {
        throw new RuntimeException();
    }

    public final void updateEntry(ListItem entry, RecipientState buffer)
    {
        throw new RuntimeException();
    }

    public final void saveEntry(ListItem entry, RecipientState buffer)
    {
        throw new RuntimeException();
    }

    public final void loadEntry(ListItem entry, RecipientState buffer)
    {
        throw new RuntimeException();
    }

    public final void flush()
    {
        throw new RuntimeException();
    }
}
