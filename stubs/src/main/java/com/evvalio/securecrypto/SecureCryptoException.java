/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the exception every HSM operation throws. It keeps the class name of its cause. */
package com.evvalio.securecrypto;

public class SecureCryptoException extends Exception {

	private final String extendedMessage;
	private final boolean retryMightWork;
	private final String causingExceptionClass;

	public SecureCryptoException(String message) {
		this(message, null, null, false);
	}

	public SecureCryptoException(String message, Throwable cause) {
		this(message, null, cause, false);
	}

	public SecureCryptoException(String message, Throwable cause, boolean retryMightWork) {
		this(message, null, cause, retryMightWork);
	}

	public SecureCryptoException(String message, String extendedMessage, Throwable cause, boolean retryMightWork) {
		super(message, cause);
		this.extendedMessage = extendedMessage;
		this.retryMightWork = retryMightWork;
		this.causingExceptionClass = cause == null ? null : cause.getClass().getName();
	}

	public boolean hasCausingException() {
		return causingExceptionClass != null;
	}

	public String getCausingExceptionClass() {
		return causingExceptionClass;
	}

	public String getExtendedMessage() {
		return extendedMessage;
	}

	public boolean retryMightWork() {
		return retryMightWork;
	}

	/** The lookup by name that the enums of this package share. */
	static <E extends Enum<E>> E lookup(Class<E> type, String name) throws SecureCryptoException {
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException | NullPointerException x) {
			throw new SecureCryptoException("Unknown " + type.getSimpleName() + ": " + name);
		}
	}
}
