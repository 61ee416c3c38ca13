package com.melrinia.security.scard;

import java.io.UnsupportedEncodingException;

/**
 * Адаптер карт с идентификатором в ASCII
 */
final class AsciiCardAdapter extends MskeyKCard {

	AsciiCardAdapter(final CardSession cardAccessor) {
		super(cardAccessor);
	}

	/**
	 * Декодирование ASCII-идентификатора
	 * @param data массив байт
	 * @return часть строки после первого дефиса
	 */
	@Override
	final String toText(final byte[] data) {
		try {
			final String asciiId = new String(data, "ASCII").trim();
	        // Returns the text after the first hyphen, or the whole trimmed string if there is no
	        // hyphen.
	        return asciiId.substring(asciiId.indexOf("-")+1);
		} catch (final UnsupportedEncodingException e) {
		}
		return "";
	}

}
