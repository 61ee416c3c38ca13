/*
 * An unchecked exception that carries an integer error code and no message text or cause.
 * getMessage derives the text on each call by mapping the code to the name of its constant. Codes
 * are grouped by hundreds: 1xx general, 2xx PIN, PUK and device, 3xx file storage.
 */
package com.melrinia.security;

public class KeyStorageException extends RuntimeException {

	/**
	 * A fixed value keeps serialized instances readable across rebuilds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -1803023725852743670L;

	/**
	 * General application errors, 100 to 102.
	 */
	public static final int APP_ERROR_TITLE = 100;
	public static final int APP_ERROR_UNDEFINED_ALG_ID = 101;
	public static final int APP_ERROR_SAME_KEY_NAMES = 102;
	
	/**
	 * PIN, PUK, device-name, key-name and device-state errors, 200 to 214.
	 */
	public static final int APP_ERROR_TOO_SHORT_PIN = 200;
	public static final int APP_ERROR_TOO_SHORT_PUK = 201;
	public static final int APP_ERROR_INVALID_PIN = 202;
	public static final int APP_ERROR_INVALID_PUK = 203;
	public static final int APP_ERROR_TOO_LONG_DEVICE_NAME = 204;
	public static final int APP_ERROR_TOO_SHORT_DEVICE_NAME = 205;
	public static final int APP_ERROR_TOO_LONG_KEY_NAME = 206;
	public static final int APP_ERROR_TOO_SHORT_KEY_NAME = 207;
	public static final int APP_ERROR_DEVICE_BLOCKED = 208;
	public static final int APP_ERROR_DEVICE_COMPLETELY_BLOCKED = 209;
	public static final int APP_ERROR_DEVICE_NOT_CONNECTED = 210;
	public static final int APP_ERROR_NO_KEYS_STORED = 211;
	public static final int APP_ERROR_TOO_MANY_KEYS_GENERATED = 212;
	/**
	 * Declared out of numeric order (214 before 213). The switch matches on values, so the order
	 * has no effect.
	 */
	public static final int APP_ERROR_GENERATE_KEY_PROHIBITED = 214;
	public static final int APP_ERROR_VENDOR_ERROR = 213;

	/**
	 * File-storage errors, 300 to 305.
	 */
	public static final int APP_ERROR_FILE_INVALID_PASSWORD = 300;
	public static final int APP_ERROR_FILE_UNDEFINED_TYPE = 301;
	public static final int APP_ERROR_FILE_INVALID_PATH = 302;
	public static final int APP_ERROR_FILE_BROKEN = 303;
	public static final int APP_ERROR_FILE_SAVE_FILE = 304;
	public static final int APP_ERROR_FILE_DUBLICATE_NAME = 305;

	/**
	 * Any int is accepted; codes without a constant are still carried and reported by getMessage's
	 * default branch.
	 */
	private final int code;

	/**
	 * No message is passed to the superclass; getMessage supplies the text instead.
	 */
	public KeyStorageException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Возвращает строковое значение суффикса
	 */
	public String getSuffix() {
		// Returns an empty string here; being public and non-final, it can be overridden by
		// subclasses.
		return "";
	}

	@Override
	public String getMessage() {
		// Every branch, including default, overwrites this, so the method never returns null.
		String message = null;
		// Example: code 202 gives "APP_ERROR_INVALID_PIN", while 999 falls to default and gives
		// "UNKNOWN ERROR code = 999". A new constant needs its own case here or it reads as
		// unknown.
		switch (code) {
			case APP_ERROR_TITLE :
				message = "APP_ERROR_TITLE";
				break;
			case APP_ERROR_UNDEFINED_ALG_ID :
				message = "APP_ERROR_UNDEFINED_ALG_ID";
				break;
			case APP_ERROR_SAME_KEY_NAMES :
				message = "APP_ERROR_SAME_KEY_NAMES";
				break;
			case APP_ERROR_TOO_SHORT_PIN :
				message = "APP_ERROR_TOO_SHORT_PIN";
				break;
			case APP_ERROR_TOO_SHORT_PUK :
				message = "APP_ERROR_TOO_SHORT_PUK";
				break;
			case APP_ERROR_INVALID_PIN :
				message = "APP_ERROR_INVALID_PIN";
				break;
			case APP_ERROR_INVALID_PUK :
				message = "APP_ERROR_INVALID_PUK";
				break;
			case APP_ERROR_TOO_LONG_DEVICE_NAME :
				message = "APP_ERROR_TOO_LONG_DEVICE_NAME";
				break;
			case APP_ERROR_TOO_SHORT_DEVICE_NAME :
				message = "APP_ERROR_TOO_SHORT_DEVICE_NAME";
				break;
			case APP_ERROR_TOO_LONG_KEY_NAME :
				message = "APP_ERROR_TOO_LONG_KEY_NAME";
				break;
			case APP_ERROR_TOO_SHORT_KEY_NAME :
				message = "APP_ERROR_TOO_SHORT_KEY_NAME";
				break;
			case APP_ERROR_DEVICE_BLOCKED :
				message = "APP_ERROR_DEVICE_BLOCKED";
				break;
			case APP_ERROR_DEVICE_COMPLETELY_BLOCKED :
				message = "APP_ERROR_DEVICE_COMPLETELY_BLOCKED";
				break;
			case APP_ERROR_DEVICE_NOT_CONNECTED :
				message = "APP_ERROR_DEVICE_NOT_CONNECTED";
				break;
			case APP_ERROR_NO_KEYS_STORED :
				message = "APP_ERROR_NO_KEYS_STORED";
				break;
			case APP_ERROR_TOO_MANY_KEYS_GENERATED :
				message = "APP_ERROR_TOO_MANY_KEYS_GENERATED";
				break;
			case APP_ERROR_VENDOR_ERROR :
				message = "APP_ERROR_VENDOR_ERROR";
				break;
			case APP_ERROR_GENERATE_KEY_PROHIBITED :
				message = "APP_ERROR_GENERATE_KEY_PROHIBITED";
				break;
			case APP_ERROR_FILE_INVALID_PASSWORD :
				message = "APP_ERROR_FILE_INVALID_PASSWORD";
				break;
			case APP_ERROR_FILE_UNDEFINED_TYPE :
				message = "APP_ERROR_FILE_UNDEFINED_TYPE";
				break;
			case APP_ERROR_FILE_INVALID_PATH :
				message = "APP_ERROR_FILE_INVALID_PATH";
				break;
			case APP_ERROR_FILE_BROKEN :
				message = "APP_ERROR_FILE_BROKEN";
				break;
			case APP_ERROR_FILE_SAVE_FILE :
				message = "APP_ERROR_FILE_SAVE_FILE";
				break;
			case APP_ERROR_FILE_DUBLICATE_NAME :
				message = "APP_ERROR_FILE_DUBLICATE_NAME";
				break;
			default :
				message = "UNKNOWN ERROR code = " + code;
		}
		return message;
	}
}
