package com.melrinia.ui;

/**
 * Formats the cells of one table column: the column is named by getFieldName, and format turns a
 * stored value into the value shown.
 */
public interface ValueFormatter2
{
	String getFieldName();

	Object format(Object value);
}
