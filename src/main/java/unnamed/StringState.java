/*
 * Wraps one string that is saved to and loaded from slot 0 of a Config; hashCode and toString both
 * go by the text, which hashCode needs to be non-null.
 */
package unnamed;

public final class StringState implements Identifier
{
    public String text;

    public StringState(String text)
    {
        this.text = text;
    }

    public final void readFrom(Config config)
    {
        text = (String)config.get(0);
    }

    public final void writeTo(Config config)
    {
        config.setString(0, text);
    }

    public final int hashCode()
    {
        return text.intern().hashCode();
    }

    public final String toString()
    {
        return text;
    }
}
