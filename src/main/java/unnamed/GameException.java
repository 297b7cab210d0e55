package unnamed;

/**
 * Unchecked failure; the byte constructor carries a reason code.
 */
public class GameException extends RuntimeException {
    /**
     * Zero when the no-argument constructor is used.
     */
    public byte reason;

    public GameException() {
    }

    public GameException(byte reason) {
        this.reason = reason;
    }
}
