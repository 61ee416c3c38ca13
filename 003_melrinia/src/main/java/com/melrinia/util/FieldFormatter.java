/*
 * Turns a format name and its parameter string into a java.text.Format. createFormat compares the
 * name exactly, with case, against a fixed set of names and hands the parameter to one private
 * builder. Each builder checks or splits the parameter before it constructs the Format. A wrong
 * parameter length is reported as a ParseException with error offset 0, and an unknown name as an
 * IllegalArgumentException. The class keeps no state, so calls may come in any order.
 */
package com.melrinia.util;

import java.text.Format;
import java.text.ParseException;
import java.util.StringTokenizer;

public final class FieldFormatter {
	/**
	 * Only static methods are offered, so the private constructor stops instances from being made.
	 */
	private FieldFormatter() {}

	/*-------------------------------------------------------------------------------------------
	| Создать Format по имени индикатора и его параметрах.
	| Если задан неизвестный formatName, то IllegalArgumentException
	\------------------------------------------------------------------------------------------*/
	public static Format createFormat( String formatName, String formatParam ) throws ParseException {
		// A null formatName throws NullPointerException here, because equals is called on it.
		if ( formatName.equals("date") ) {
			return dateFormat(formatParam);
		}
		else if ( formatName.equals("") ) {
			return emptyFormat();
		}
		else if ( formatName.equals("specialdate") ) {
			// "specialdate" and "anyspecialdate" share one builder and differ only in the boolean,
			// false here and true below.
			return specialDateFormat(formatParam,false);
		}
		else if ( formatName.equals("anyspecialdate") ) {
			return specialDateFormat(formatParam,true);
		}
		else if ( formatName.equals("text") ) {
			// "text" and "fixed-text" share textFormat, and the boolean ends up in setFixed.
			return textFormat(formatParam,false);
		}
		else if ( formatName.equals("fixed-text") ) {
			return textFormat(formatParam,true);
		}
		else if ( formatName.equals("number") ) {
			return numberFormat(formatParam);
		}
		else if ( formatName.equals("amount") ) {
			return amountFormat(formatParam);
		}
		else if ( formatName.equals("datetime") ) {
			return dateTimeFormat(formatParam);
		}
		else {
			// An unknown name is unchecked, unlike the declared ParseException used for bad
			// parameters.
			throw new IllegalArgumentException("Formater with name "+formatName+" not found." );
		}
	}

	/*-------------------------------------------------------------------------------------------
	| Конструкция "specialdate". Задается одним символом.
	\------------------------------------------------------------------------------------------*/
	private static Format specialDateFormat( String param, boolean anyCalendar )
		throws ParseException
	{
		// The parameter must be exactly one character, so "" or "ab" fail.
		if ( param.length() != 1 ) {
			throw new ParseException("\u0414\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u043e \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f specialdate", 0);
		}
		return new FlaggedChar(param.charAt(0),anyCalendar);
	}

	/*-------------------------------------------------------------------------------------------
	| Конструкция "amount". Задается строкой формата и точностью.
	\------------------------------------------------------------------------------------------*/
	private static Format amountFormat( String param ) {
		// The parameter is "rule;precision", so "#.##d;2" gives rule "#.##" and precision 2.
		// StringTokenizer skips empty tokens, so ";2" makes "2" the rule and leaves precision at
		// 0.
		StringTokenizer tk = new StringTokenizer(param,";");
		String rule = "";
		int precision = 0;

		if ( tk.hasMoreTokens() ) {
			rule = tk.nextToken();
		}
		if (rule.endsWith("d")) {
			// Only one trailing "d" is stripped, and appending "" changes nothing.
			rule = rule.substring(0,rule.length()-1) + "";
		}

		if ( tk.hasMoreTokens() ) {
			String preciString = tk.nextToken();
			// A non-numeric precision throws NumberFormatException, and tokens after the second
			// are ignored.
			precision = new Integer(preciString);
		}

		return new AmountFormat(rule,precision);
	}

	/*-------------------------------------------------------------------------------------------
	| Конструкция "number". Задается строкой формата и точностью.
	\------------------------------------------------------------------------------------------*/
	private static Format numberFormat( String param ) {
		// Parsing matches amountFormat step for step; only the resulting class differs.
		StringTokenizer tk = new StringTokenizer(param,";");
		String rule = "";
		int precision = 0;

		if ( tk.hasMoreTokens() ) {
			rule = tk.nextToken();
		}
		if (rule.endsWith("d")) {
			rule = rule.substring(0,rule.length()-1) + "";
		}

		if ( tk.hasMoreTokens() ) {
			String preciString = tk.nextToken();
			precision = new Integer(preciString);
		}

		return new MoneyFormat(rule,precision);
	}

    /*-------------------------------------------------------------------------------------------
	| Конструкция "date". Задается символом форматирования.
	\------------------------------------------------------------------------------------------*/
	private static Format dateFormat( String param ) throws ParseException {
		// The parameter must be exactly one formatting character.
		if ( param.length() != 1 ) {
			throw new ParseException("\u0414\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u043e \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f date", 0);
		}
		return new DateMaskFormatter(param.charAt(0));
	}

    /*-------------------------------------------------------------------------------------------
	| Конструкция "<пусто>".
	\------------------------------------------------------------------------------------------*/
	private static Format emptyFormat() {
		return new DottedNumberFormat();
	}

	/*-------------------------------------------------------------------------------------------
	| Конструкция "datetime". Задается тремя символами форматирования.
	\------------------------------------------------------------------------------------------*/
	private static Format dateTimeFormat( String param ) throws ParseException {
		// Exactly three characters are required, passed in order, so "abc" gives 'a', 'b', 'c'.
		if ( param.length() != 3 ) {
			throw new ParseException("\u0414\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u043e \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f datetime", 0);
		}
		return new DateTimeMaskFormat(param.charAt(0),param.charAt(1),param.charAt(2));
	}

	/*-------------------------------------------------------------------------------------------
	| Конструкция "text". Задается длиной и допустимым набором символов
	| ("!" в начале набора инвертирует его).
	\------------------------------------------------------------------------------------------*/
	private static Format textFormat(String param,boolean fixed ) {
		// split keeps leading empty fields, so an empty param or ";abc" reaches parseInt("") and
		// throws NumberFormatException. "10;!abc;x" gives len 10, chars "abc", inverted, extra
		// "x".
		String[] par = param.split(";");
		int len = 0;
		String chars = "";
		if ( par.length > 0 ) {
			len = Integer.parseInt(par[0]);
		}
		if ( par.length > 1 ) {
			chars = par[1];
		}
		// A single leading "!" is removed and recorded as inversion, so "!" alone leaves an empty
		// set with inverted true.
		boolean invert = chars.startsWith("!");
		if (invert) {
			chars = chars.substring(1);
		}
        CharToken charToken = new CharToken(chars,len);
        charToken.setInverted(invert);
        charToken.setFixed(fixed);
		// A third field is passed on as the extra parameter, and any later fields are ignored.
		if (par.length > 2) {
			charToken.setExtraParam(par[2]);
		}
		return charToken;
	}
	
}
