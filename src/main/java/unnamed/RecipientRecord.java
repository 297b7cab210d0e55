/*
 * Config subclass that also carries one ListItem as recipient.
 */
package unnamed;

public final class RecipientRecord extends Config {
    public ListItem recipient;
}
