/*
 * Unchecked smart-card error whose message may be a hex code that getMessage turns into localized
 * text from the codes resource bundle, formatted with optional arguments.
 */
package com.melrinia.security.gost;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SmartCardException extends RuntimeException {
	private Object[] formatArgs;
	// key by default
	public static final String DEFAULT_CODE = "0000";
	public static final String TOKEN_NOT_FOUND = "0001";
	public static final String ALREADY_INITIALIZED = "0002";

	public SmartCardException(String s) {
		super(s);
	}

	public SmartCardException(String s, Object[] aFormatArgs) {
		this(s);
		formatArgs = aFormatArgs;
	}

	public SmartCardException(Throwable thr) {
		super(thr);
	}

	public SmartCardException(String s, Throwable thr) {
		super(s, thr);
	}

	/**
	 * Returns the stored code or text without any bundle lookup.
	 */
	String getRawMessage() {
		return super.getMessage();
	}

	@Override
	public String getMessage() {
		// get key from parent class
		String key = super.getMessage();
		// Only messages that parse as hexadecimal are treated as codes: "0001" is looked up, while
		// "no reader" or a null message is returned unchanged.
		try {
			Integer.parseInt(key, 16);
		} catch (Exception e) {
			return key;
		}
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle("com.melrinia.security.gost.codes", Locale.getDefault());
		} catch (MissingResourceException ex) {
			ex.printStackTrace();
			return key;
		}
		// trying to get value by key
		try {
			String s = bundle.getString(key);
			if (formatArgs != null)
				return MessageFormat.format(s, formatArgs);
			return s;
		}
		// not found? return value by key DEFAULT_CODE
		catch (MissingResourceException ex) {
			// An unknown code such as "FFFF" falls back to the DEFAULT_CODE text; if that is also
			// missing, MissingResourceException propagates.
			return bundle.getString(DEFAULT_CODE);
		}
	}

}
