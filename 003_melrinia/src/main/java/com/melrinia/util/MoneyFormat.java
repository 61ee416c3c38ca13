/*
 * Formats and splits out money amounts. format normalizes typed text into a BigDecimal and renders
 * it with the FormatterContext built from the mask; parse picks the run of amount characters out
 * of a string.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Форматирование и разбор денежных сумм.
 */
public class MoneyFormat extends CharToken {    
    FormatterContext pattern;
    String zeroSuffix = "";

    public MoneyFormat(String mask_, int l_) {
	super("-1234567890.,", l_);
	pattern = new FormatterContext(mask_);
	// zeroSuffix is a dot followed by one zero per scale digit, for example ".00" for scale 2.
	StringBuffer buf = new StringBuffer(".");
	int i;
	for (i = 0; i < pattern.getScale(); i++) {
	    buf.append("0");
	}
	zeroSuffix = buf.toString();
	setInverted(true);
    }
    public StringBuffer format(String s_, StringBuffer buf_,
			       FieldPosition field_) {
	if (s_.equals("")) return buf_;
	// Commas count as dots, and every dot after the first is dropped, so "1,234.5" becomes
	// "1.2345".
	String str = s_.replace(',', '.');
	int len,pos;
	int ofs = (str.indexOf(".") != -1) ? str.indexOf(".") : str.length();
	StringBuffer buf2 = new StringBuffer();
	int i;
	for (i = ofs + 1; i < str.length(); i++) {
	    if (str.charAt(i) != '.') {
		buf2 = buf2.append(str.charAt(i));
	    }
	}
	str = str.substring(0, ofs) + "." + buf2.toString();
	len = str.length() - ofs - 1;
	pos = ofs;
	// Целая часть ограничивается 13 знаками
	ofs = (ofs <= 13) ? ofs : ((pattern.getScale() == -1)
				&& (len == 0)) ? ofs : 13;
	// With scale -1, len becomes -1, so the appended fraction is empty and the amount is formatted
	// as a whole number.
	len = (len <= pattern.getScale()) ? len : pattern.getScale();
	String a = str.substring(0, ofs);
	if (ofs > 1) while (a.startsWith("0") && a.length() > 1)
	    a = a.substring(1);
	String b;
	if (ofs == str.length()) {
	    b = a + zeroSuffix;
	} else {
	    // For "0012,345" at scale 2, the integer part becomes "12" and the fraction is cut to
	    // "34", so BigDecimal("12.34") is formatted.
	    b = a + str.substring(pos, pos + len + 1);
	}
	try {
	    return new StringBuffer(pattern.format(new BigDecimal(b)));
	} catch (Exception e_) {
	    e_.printStackTrace();
	    return buf_;
	}
    }
    public String parse(String s_, ParsePosition pos_) {
	int start = pos_.getIndex();
	int end = start;
	// Граница лексемы определяется набором символов и признаком инверсии
	while (end < s_.length() && !(inverted ^ chars.indexOf(s_.charAt(end)) != -1))
	    end++;

	pos_.setIndex(end);
	return s_.substring(start, end);
    }
    public char[] getExtraChars() {
	return null;
    }
    public int getFractionDigits() {
	return pattern.getScale();
    }
}
