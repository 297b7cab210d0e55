/*
 * Throwable that carries an array of mail addresses, or none when built empty.
 */
package unnamed;

public final class ItemArrayException extends Throwable
{
    public MailAddress[] items;
    
    public ItemArrayException(final MailAddress[] items) {
        this.items = items;
    }
    
    public ItemArrayException() {
    }
}
