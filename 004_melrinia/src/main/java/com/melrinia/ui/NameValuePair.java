package com.melrinia.ui;

/**
 * Immutable-by-convention pair of a name and a value string.
 */
class NameValuePair {
	String name;
	String value;

	NameValuePair(String name1, String value1) {
		name = name1;
		value = value1;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
