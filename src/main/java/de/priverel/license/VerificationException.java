/*
 * Extends Throwable rather than Exception, so it is checked but escapes catch (Exception e).
 * verify throws it for missing required properties, a missing key or a signature that does not
 * match.
 */
package de.priverel.license;

public class VerificationException extends Throwable{

	private static final long serialVersionUID = -2165880453179932472L;

	public VerificationException() {
		super();
	}

	public VerificationException(String message) {
		super(message);
	}

	public VerificationException(Throwable cause) {
		super(cause);
	}

	public VerificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public VerificationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
}
