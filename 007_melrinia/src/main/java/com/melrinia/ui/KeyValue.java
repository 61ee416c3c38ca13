/*
 * Immutable pair of a key string and a value string.
 */
package com.melrinia.ui;

class KeyValue {

private final String key;
private final String value;

KeyValue(String key, String value) {
	this.key = key;
	this.value = value;
}

public String getKey() {
	return key;
}

public String getValue() {
	return value;
}

}
