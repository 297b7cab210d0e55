/*
 * Checked exception that only offers a no-argument constructor and carries no message.
 */
package unnamed;

public final class DataException extends Exception {

    public DataException() {}

}
