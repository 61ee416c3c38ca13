package com.melrinia.ui;

/** Formatter of the value of a named field */
public interface FieldFormatter {
	/**
	 * Name of the field this formatter applies to.
	 */
	String getFieldName();
	/**
	 * Returns an Object, so the result is not necessarily a String.
	 */
	Object format(Object value);
}
