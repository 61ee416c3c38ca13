/*
 * A runtime exception whose message is normally a four-digit hex code. getMessage turns such a
 * code into text from the com.melrinia.security.scard.codes resource bundle for the default
 * locale, filling in any message arguments. Any other message is returned unchanged.
 */
package com.melrinia.security.scard;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SmartCardException extends RuntimeException {
	/** Сбой смарт-карты. Причина неизвестна. */
	public static final String DEFAULT_CODE = "0000";
	/** Отказ: устройство не найдено */
	public static final String TOKEN_NOT_FOUND = "0001";
	/** Смарт-карта уже инициализирована */
	public static final String ALREADY_INITIALIZED = "0002";
	/** Класс, который реализует поддержку заданной смарт-карты, не найден. Возможно, не установлена библиотека поддержки.*/
	public static final String PKCS11_LIBRARY_NOT_FOUND = "0003";

	private Object[] messageArgs;

	public SmartCardException(String code) {
		super(code);
	}

	public SmartCardException(String code, Object[] messageArgs) {
		this(code);
		this.messageArgs = messageArgs;
	}

	public SmartCardException(Throwable cause) {
		super(cause);
	}

	public SmartCardException(String code, Throwable cause) {
		super(code, cause);
	}

	/**
	 * Returns the stored code or text without the bundle lookup that getMessage performs.
	 */
	final String getRawMessage() {
		return super.getMessage();
	}

	@Override
	public String getMessage() {
		String message = super.getMessage();
		try {
			// Parsing is only a test. A code such as 0001 parses and goes on to the lookup, while
			// plain text, a cause's toString() or a null message throws here and is returned as
			// is.
			Integer.parseInt(message, 16);
		} catch (Exception e) {
			return super.getMessage();
		}

		ResourceBundle bundle = null;

		try {
			bundle = ResourceBundle.getBundle("com.melrinia.security.scard.codes", Locale.getDefault());
		} catch (MissingResourceException e) {
			e.printStackTrace();
			return super.getMessage();
		}

		try {
			String s = bundle.getString(message);
			if (messageArgs != null) {
				return MessageFormat.format(s, messageArgs);
			}
			return s;
		} catch (MissingResourceException e) {
			// An unknown code falls back to the DEFAULT_CODE text. If the bundle lacks that key
			// too, MissingResourceException escapes getMessage.
			return bundle.getString(DEFAULT_CODE);
		}
	}

}
