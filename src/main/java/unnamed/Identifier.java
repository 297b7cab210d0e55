package unnamed;

/**
 * Objects that store their state in a Config and restore it from one.
 */
public interface Identifier
{
    public void saveState(Config config);

    public void loadState(Config config);
}
