/*
 * Unchecked exception; the wrapping constructor keeps only the cause's message and prints its
 * stack trace.
 */
package unnamed;

public final class LoadException extends RuntimeException {
 
	public LoadException(Exception e) {
		this(e.getMessage());
		e.printStackTrace();
	}
	public LoadException(String msg) {
		super(msg);
	}
	public LoadException() {
		super();
	}
}
