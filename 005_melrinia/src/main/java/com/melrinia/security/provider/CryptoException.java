package com.melrinia.security.provider;

/**
 * Ошибка крипта, не была найдена реализация по заданному параметру
 * 
 */
public class CryptoException extends Exception {
	private final GostAlgorithm errorCode;

	/**
	 * Without a message, getMessage returns the name of the algorithm code.
	 */
	public CryptoException(final GostAlgorithm errorCode) {
		this.errorCode = errorCode;
	}

	public CryptoException(final GostAlgorithm errorCode,
			final String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public GostAlgorithm getErrorCode() {
		return errorCode;
	}

	/**
	 * Uses the explicit message if one is set, and otherwise falls back to the algorithm code's
	 * name.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		return message == null ? errorCode.name() : message;
	}
}
