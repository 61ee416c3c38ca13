/*
 * Plain holder that pairs a name string with a value string.
 */
package com.melrinia.ui;

class NameValuePair {
	String name;
	String value;

	NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
