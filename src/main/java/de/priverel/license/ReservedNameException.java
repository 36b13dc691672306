/*
 * Unchecked exception that License raises when addProperty or addPropertyDescriptor uses the
 * reserved name "key". Only setKey may write that name, because it holds the Base64 signature.
 */
package de.priverel.license;

public class ReservedNameException extends RuntimeException{

	private static final long serialVersionUID = -194634094359879672L;

	public ReservedNameException() {
		super();
	}

	public ReservedNameException(String message) {
		super(message);

	}

	public ReservedNameException(Throwable cause) {
		super(cause);

	}

	public ReservedNameException(String message, Throwable cause) {
		super(message, cause);

	}

	public ReservedNameException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);

	}

}
