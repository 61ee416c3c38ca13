package com.melrinia.util;

import java.util.StringTokenizer;

/**
 * A string IN list of ExpressionBuilder: ('a','b',NULL) becomes field in ("a","b",null).
 */
final class ListOperand extends QueryCondition {
	private String[] values;
	private String column;

	ListOperand(String columnName, int op, String list) throws FormattedSinkerException {
		if (op != FLAG_6) {
			throw new IllegalArgumentException("Operation is not 'IN'");
		}
		StringTokenizer tkn = new StringTokenizer(list, ",");
		values = new String[tkn.countTokens()];
		if (values.length == 0) {
			throw new FormattedSinkerException("query.parse.wronginexpr", new Object[] {list});
		}
		for (int i = 0; i < values.length; i++) {
			String value = tkn.nextToken().trim();
			if ("NULL".equalsIgnoreCase(value)) {
				values[i] = null;
			} else if (value.length() < 2 || value.charAt(0) != '\'' || value.charAt(value.length() - 1) != '\'') {
				throw new FormattedSinkerException("query.parse.wronginexpr", new Object[] {list});
			} else {
				values[i] = value.substring(1, value.length() - 1);
			}
		}
		column = columnName;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(column).append(" in (");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(values[i] == null ? "null" : '"' + values[i] + '"');
		}
		return buf.append(')').toString();
	}
}
