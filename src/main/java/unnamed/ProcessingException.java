package unnamed;

/**
 * Unchecked failure; the byte constructor carries a reason code.
 */
public class ProcessingException extends RuntimeException {
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    public byte reason;

    public ProcessingException() {
    }

    public ProcessingException(byte reason) {
        this.reason = reason;
    }
}
