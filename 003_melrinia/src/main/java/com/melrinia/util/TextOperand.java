package com.melrinia.util;

/**
 * A string comparison of ExpressionBuilder: field, operator and a quoted value, or NULL.
 */
final class TextOperand extends QueryCondition {
	private int operator;
	private String fieldName;
	private String value;

	/** Supported operators: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=, 7 has. */
	TextOperand(String fieldname, int operator, String value) throws FormattedSinkerException {
		if (operator < FLAG_0 || operator > FLAG_7 || operator == FLAG_6) {
			throw new FormattedSinkerException("query.string.wrongoper");
		}
		this.fieldName = fieldname;
		this.operator = operator;
		this.value = value;
	}

	/** E.g. name=="abc", name has "ab"; a null value gives name==null. */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(fieldName);
		buff.append(ValueOperand.OPERATORS[operator]);
		buff.append(value == null ? "null" : '"' + value + '"');
		return buff.toString();
	}
}
