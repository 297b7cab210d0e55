package unnamed;

import java.io.IOException;

/** Thrown when compressed data cannot be inflated. */
public class InflateException extends IOException {
	public InflateException(String message) {
		// Carries the message of the underlying failure.
		super(message);
	}
}
