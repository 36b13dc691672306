/*
 * Unchecked exception that License raises when a property is set under a name with no registered
 * descriptor. Every property must therefore be declared before a value can be stored.
 */
package de.priverel.license;

public class NoDescriptorException extends RuntimeException{

	private static final long serialVersionUID = 461327706156894257L;

	public NoDescriptorException() {
		super();
	}

	public NoDescriptorException(String message) {
		super(message);
	}

	public NoDescriptorException(Throwable cause) {
		super(cause);
	}

	public NoDescriptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoDescriptorException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
