/*
 * Pairs an int id with text that toString returns, plus a public marked flag.
 */
package unnamed;

public final class Tag
{
    public boolean marked;
    private String text;
    public int id;
    
    public Tag(final int id, final String text) {
        this.text = text;
        this.id = id;
    }
    
    @Override
    public final String toString() {
        return this.text;
    }
}
