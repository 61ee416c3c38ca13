package com.melrinia.ui;

import java.text.FieldPosition;

/**
 * Форматтер маскированного номера карты.
 * 
 */
public class MaskedCardFormat extends CharMaskFormat {

	/**
	 * Fixed masked prefix placed before the last group of digits.
	 */
	private static final String MASK_PREFIX = "**** **** **** ";
	
	public MaskedCardFormat() {
		// Digits and '*' are the allowed characters, and maxLength is 4 in the CharMaskFormat base
		// class.
		super("*1234567890", 4);
		setInverted(true);
	}

	/**
	 * Delegates to format, so replacement also pads or trims and adds the prefix.
	 */
	@Override
	public StringBuffer replaceChars(String s, StringBuffer out, FieldPosition pos) {
		return format(s, out, pos);
	}
	
	/**
	 * Форматирует маскированную строку с номером.
	 * 
	 * @param obj неформатированная строка маскированного номера.
	 * @param toAppendTo буфер-аккумулятор для результирующей строки.  
	 * @param pos поле справки формата позиции.
	 * 
	 * @return тот же буфер <tt>toAppendTo</tt>, просто с добавленной строкой с форматированным номером.
	 * 
	 * @throws IllegalArgumentException если переданное значение <tt>obj</tt> не является строкой. 
	 */
	
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (!(obj instanceof String)) {
			throw new IllegalArgumentException("Форматтер предназначен только для строковых выражений");
		}
		String s = (String) obj;
		int cl = s.length();
		// Keeps only the last maxLength characters, e.g. "1234567890" becomes "7890".
		if (cl > maxLength) {
			s = s.substring(cl - maxLength);
		} else if (cl < maxLength) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < maxLength - cl; i++) {
				buf.append('*');
			}
			buf.append(s);
			s = buf.toString();
		}
		return toAppendTo.append(MASK_PREFIX).append(super.replaceChars(s, new StringBuffer(), pos));
	}
}
