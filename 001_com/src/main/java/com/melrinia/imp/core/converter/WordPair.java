/*
 * Immutable key/value pair split from a string at a separator character; toString rejoins the two
 * parts with '='.
 */
package com.melrinia.imp.core.converter;

/**
 * Представляет пару значений. 
 * Ключ и значение разделяются specialChar. 
 * Может использоваться как структура спец объектов  
 */
public class WordPair {

	/**
	 * Returned by reference for null, empty or separator-less input to make, and for null input to
	 * makeSingle.
	 */
	public static final WordPair WORD_PAIR_EMPTY = new WordPair("", "");

	final private String key;
	final private String value;

	public WordPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}

	public static WordPair make(String str) {
		return make(str, '=', true);
	}

	/**
	 * Splits at the first separator only: make("a = b=c") gives key "a" and value "b=c", since
	 * trimming applies to both sides when isTrim is set.
	 */
	public static WordPair make(String str, char specialChar, boolean isTrim) {
		if (str == null || str.isEmpty()) {
			return WORD_PAIR_EMPTY;
		}
		int position = str.indexOf(specialChar);
		if (position == -1) {
			return WORD_PAIR_EMPTY;
		}
		String k = str.substring(0, position);
		String v = str.substring(position + 1);
		if (isTrim) {
			return new WordPair(k.trim(), v.trim());
		} else {
			return new WordPair(k, v);
		}
	}
		
	/**
	 * Unlike make, a string with no '=' becomes a trimmed key with an empty value, so an empty
	 * string gives a new pair rather than WORD_PAIR_EMPTY.
	 */
	public static WordPair makeSingle(String str) {
		if (str == null) {
			return WORD_PAIR_EMPTY;
		}
		int position = str.indexOf("=");
		if (position == -1) {
			return new WordPair(str.trim(), "");
		}
		String k = str.substring(0, position);
		String v = str.substring(position + 1);
		return new WordPair(k.trim(), v.trim());
	}
	
}
