/*
 * Unchecked exception that License raises when a value's class is not assignable to its
 * descriptor's type and no mapping between the two classes is available. In that case nothing is
 * stored.
 */
package de.priverel.license;

public class DescriptorTypeMismatchException extends RuntimeException{

	private static final long serialVersionUID = 461327706156891257L;

	public DescriptorTypeMismatchException() {
		super();
	}

	public DescriptorTypeMismatchException(String message) {
		super(message);
	}

	public DescriptorTypeMismatchException(Throwable cause) {
		super(cause);
	}

	public DescriptorTypeMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public DescriptorTypeMismatchException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
}
