/*
 * Splits a dotted name of the form list.index.field into its three parts. make returns null,
 * without throwing, for any other shape or for a non-integer index.
 */
package com.melrinia.imp.core.utils;

public class CompositeName {

	private final String listFieldName;
	private final int index;
	private final String fieldName;

	private CompositeName(String listFieldName, int index, String fieldName) {
		this.listFieldName = listFieldName;
		this.index = index;
		this.fieldName = fieldName;
	}

	public static CompositeName make(String compositeName) {
		// The dot is escaped because split takes a regex. "Accounts.2.NUMBER" gives ("Accounts",
		// 2, "NUMBER"). "a..b" splits into three items, but parsing the empty middle fails, so the
		// result is null. Trailing empty parts are dropped, so "a.1." has only two items and also
		// gives null.
		final String[] items = compositeName.split("\\.");
		if (items.length != 3) {
			return null;
		}

		try {
			return new CompositeName(items[0], Integer.parseInt(items[1]), items[2]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getListFieldName() {
		return listFieldName;
	}

	public int getIndex() {
		return index;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[CompositeName ");
		builder.append("listFieldName=").append(listFieldName).append(", ");
		builder.append("index=").append(index).append(", ");
		builder.append("fieldName=").append(fieldName);
		builder.append("]");

		return builder.toString();
	}
}
