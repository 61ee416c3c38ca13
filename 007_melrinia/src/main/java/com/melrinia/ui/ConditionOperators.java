/*
 * Defines integer codes for condition operators and maps each one to its symbol or operator word.
 * Codes 0 to 11 are in both the CODES array and the SYMBOLS map, while UNDEFINED (-1) is in
 * neither. getCodes hands out the code list, and getSymbol looks codes up in the map filled by the
 * static block.
 */
package com.melrinia.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Содержит коды операций условий и
 * методы, возвращающие символ оператора по его коду.
 */
public class ConditionOperators {

	/**
	 * The private constructor allows no instances; the class is used only through its static
	 * members.
	 */
	private ConditionOperators() {
	}

	/**
	 * UNDEFINED is not in CODES or SYMBOLS, so getSymbol(UNDEFINED) throws.
	 */
	public static final int UNDEFINED = -1;
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int EQUAL_IGNORE_CASE = 2;
	public static final int GREATER = 3;
	public static final int GREATER_OR_EQUAL = 4;
	public static final int LESS = 5;
	public static final int LESS_OR_EQUAL = 6;
	public static final int IN = 7;
	public static final int STARTS_WITH = 8;
	public static final int ENDS_WITH = 9;
	public static final int HAS = 10;
	public static final int HAS_IGNORE_CASE = 11;

	/**
	 * Lists the codes in ascending order. A new operator has to be added both here and in the
	 * static block.
	 */
	private static final int[] CODES = new int[] {
		EQUAL, NOT_EQUAL, EQUAL_IGNORE_CASE, GREATER,
		GREATER_OR_EQUAL, LESS , LESS_OR_EQUAL, IN,
		STARTS_WITH, ENDS_WITH,	HAS, HAS_IGNORE_CASE
	};
	
	/**
	 * Keys are boxed Integers, and lookups with new Integer(code) match by value through equals.
	 */
	private static final Map SYMBOLS = new HashMap();
	
	static {
		SYMBOLS.put(new Integer(EQUAL), "==");
		SYMBOLS.put(new Integer(NOT_EQUAL), "!=");
		SYMBOLS.put(new Integer(EQUAL_IGNORE_CASE), "equalsIgnoreCase");
		SYMBOLS.put(new Integer(GREATER), ">");
		SYMBOLS.put(new Integer(GREATER_OR_EQUAL), ">=");
		SYMBOLS.put(new Integer(LESS), "<");
		SYMBOLS.put(new Integer(LESS_OR_EQUAL), "<=");
		SYMBOLS.put(new Integer(IN), "in");
		SYMBOLS.put(new Integer(STARTS_WITH), "startsWith");
		SYMBOLS.put(new Integer(ENDS_WITH), "endsWith");
		SYMBOLS.put(new Integer(HAS), "has");
		SYMBOLS.put(new Integer(HAS_IGNORE_CASE), "hasIgnoreCase");
	}
	
	/**
	 * Возвращает массив кодов условий.
	 */
	public static int[] getCodes() {
		// Returns the shared static array itself, not a copy.
		return CODES;
	}
	
	/**
	 * Возвращает символ оператора условия по его коду.
	 * @param code код оператора
	 * @return символ оператора
	 * @throws IllegalArgumentException
	 */
	public static String getSymbol(int code) {
		// For example, getSymbol(3) returns ">", while getSymbol(12) or getSymbol(-1) finds no
		// entry and throws IllegalArgumentException.
		String s = (String) SYMBOLS.get(new Integer(code));
		if(s == null) {
			throw new IllegalArgumentException("Некорректное условие: " + code);
		}
		return s;
	}
}
