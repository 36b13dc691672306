/*
 * Unchecked exception that License raises when a descriptor is registered under a property name
 * that already has one. The first descriptor stays in place because the check runs before the map
 * is written.
 */
package de.priverel.license;

public class DescriptorAlreadyExistsException extends RuntimeException{

	private static final long serialVersionUID = 461327719156891257L;

	public DescriptorAlreadyExistsException() {
		super();
	}

	public DescriptorAlreadyExistsException(String message) {
		super(message);
	}

	public DescriptorAlreadyExistsException(Throwable cause) {
		super(cause);
	}

	public DescriptorAlreadyExistsException(String message, Throwable cause) {
		super(message, cause);
	}

	public DescriptorAlreadyExistsException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
}
