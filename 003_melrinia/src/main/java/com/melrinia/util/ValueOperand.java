package com.melrinia.util;

/**
 * A date comparison of ExpressionBuilder: the value keeps its dd.MM.yyyy text in single quotes,
 * the query's date literal.
 */
final class ValueOperand extends QueryCondition {
	/** Query symbols by operator code; 6 (in) is written by the list operands. */
	static final String[] OPERATORS = {"==", "!=", ">", ">=", "<", "<=", " in ", " has "};

	private int operator;
	private String fieldName;
	private String value;

	/** Supported operators: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=. */
	ValueOperand(String fieldname, int operator, String value) throws FormattedSinkerException {
		if (operator < FLAG_0 || operator > FLAG_5) {
			throw new FormattedSinkerException("query.date.wrongoper");
		}
		this.fieldName = fieldname;
		this.operator = operator;
		this.value = value;
	}

	/** E.g. xcont.2>='01.01.2024'; a null value gives xcont.2==null. */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(fieldName);
		buff.append(OPERATORS[operator]);
		buff.append(value == null ? "null" : '\'' + value + '\'');
		return buff.toString();
	}
}
