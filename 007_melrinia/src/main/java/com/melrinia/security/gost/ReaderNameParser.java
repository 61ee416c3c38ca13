package com.melrinia.security.gost;

import java.io.UnsupportedEncodingException;

/**
 * Card handler of Angara tokens: the serial is ASCII text whose part after the first hyphen names
 * the token.
 */
final class ReaderNameParser extends MskeyCardReader {

	ReaderNameParser(SmartCardAppletBase token) {
		super(token);
	}

	@Override
	String encodeBytes(byte[] data) {
		try {
			return parseReaderName(new String(data, "ASCII").toCharArray());
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The trimmed text after the first hyphen, or all of it when there is none.
	 */
	static String parseReaderName(char[] serial) {
		String text = new String(serial).trim();
		return text.substring(text.indexOf("-") + 1);
	}
}
