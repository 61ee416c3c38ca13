/*
 * Cleans typed decimal input and formats it. appendFiltered normalizes the text, caps the whole
 * and fraction lengths and formats the result through a ScaledDecimalFormatter, while
 * parseFiltered takes the leading run of allowed characters. The pattern object supplies the scale
 * used by the fraction cap, zeroPadding and getScale.
 */
package com.melrinia.ui;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParsePosition;

public class DecimalInputFormat extends CharFilterFormat {

	public DecimalInputFormat(String pattern, int size) {
		super("1234567890.,", size);
		this.pattern = new ScaledDecimalFormatter(pattern);

		// zeroPadding is a dot followed by one zero per scale digit, e.g. ".00" for scale 2.
		StringBuffer defaultBuffer = new StringBuffer(".");
		for(int i = 0; i < this.pattern.getScale(); i++) {
			defaultBuffer.append("0");
		}
		this.zeroPadding = defaultBuffer.toString();

		setInverted(true);
	}

	@Override
	public StringBuffer appendFiltered(String object,
									   StringBuffer buffer, FieldPosition position) {
		if ("".equals(object)) {
			return buffer;
		}

		// разбираем дробную часть.
		String source = object.replace(',', '.');
		int separatorLength = 1;
		// Commas count as dots, only the first dot splits whole from fraction, and later dots are
		// dropped. E.g. "0012,345" with scale 2 gives source "0012.345", then the fraction is cut
		// to "34" and leading zeros are stripped, giving "12.34".
		int dot = source.indexOf(".") != -1 ? source.indexOf(".") : source.length();
		int wholeLength  = dot;

		StringBuffer fraction = new StringBuffer();
		for(int i = dot + 1; i < source.length(); i++) {
			if(source.charAt(i) != '.') {
				fraction = fraction.append(source.charAt(i));
			}
		}

		source = source.substring(0, dot) + "." + fraction.toString();

		int fractionLength = source.length() - wholeLength - separatorLength;
		if (wholeLength > maxLength) {
			// целая часть длиннее допустимой — обрезаем до maxLength
			wholeLength = pattern.getScale() != -1 || fractionLength != 0 ? maxLength : wholeLength;
		}
		// A scale of -1 makes fractionLength -1, so the substring appended below is empty and no
		// dot remains.
		if (fractionLength > pattern.getScale()) {
			fractionLength = pattern.getScale();
		}

		String presentation = source.substring(0, wholeLength);
		while(presentation.startsWith("0") && presentation.length() > 1) {
			presentation = presentation.substring(1);
		}
		if (wholeLength == source.length()) {
			presentation = presentation + zeroPadding;
		} else {
			presentation = presentation + source.substring(dot, dot + fractionLength + 1);
		}

		// Input "." yields the text ".", which BigDecimal rejects; on any failure the untouched
		// buffer is returned, while on success a new buffer replaces it rather than being appended
		// to.
		try {
			BigDecimal bd = new BigDecimal(presentation);
			String formatted = pattern.format(bd);
			// If the formatted text is still too long its rightmost characters are dropped, keeping
			// the first maxLength.
			if (formatted.length() > maxLength) {
				formatted = formatted.substring(0, maxLength);
			}
			return new StringBuffer(formatted);
		} catch(Exception ex) {
			return buffer;
		}
	}

	@Override
	public String parseFiltered(String object, ParsePosition position) {
		int start = position.getIndex();
		int pos = start;
		while (pos < object.length()) {
			// The cap compares the absolute index with maxLength, not the count taken since start.
			if (pos >= maxLength) {
				break;
			}
			// With inverted true, a character is consumed only when it is in chars.
			if (!(inverted ^ chars.indexOf(object.charAt(pos)) != -1)) {
				pos++;
			} else {
				break;
			}
		}
		position.setIndex(pos);
		return object.substring(start, pos);
	}

	@Override
	public char[] getEditChars() {
		return null;
	}

	public int getScale() {
		return pattern.getScale();
	}


	ScaledDecimalFormatter pattern;
	String zeroPadding = "";
}
