/*
 * Holds a numeric query condition made of a field name, an operator code and an optional
 * BigDecimal operand. The constructor validates the code, and toString renders the parts with no
 * spaces, so field "age", code 3 and value "18" give "age>=18".
 */
package com.melrinia.util;

import java.math.BigDecimal;

final class NumberCondition extends QueryCondition {
	private int operator;
	private String fieldName;
	private BigDecimal operand;

	public NumberCondition(String fieldname, int operator, String value)
			throws FormattedSinkerException {
		// supported operators: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=
		switch (operator) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		// Codes outside 0 to 5 are rejected here, so toString's default branch cannot be reached
		// for a constructed instance.
		default:
			throw new FormattedSinkerException("query.number.wrongoper");
		}
		this.fieldName = fieldname;
		this.operator = operator;
		// A null value leaves operand null, which toString prints as "null". An unparsable string
		// makes BigDecimal throw NumberFormatException.
		if (value != null) {
			operand = new BigDecimal(value);
		}
	}

	@Override
	public String toString() {
		String opername = null;
		switch (operator) {
		case 0:
			opername = "==";
			break;
		case 1:
			opername = "!=";
			break;
		case 2:
			opername = ">";
			break;
		case 3:
			opername = ">=";
			break;
		case 4:
			opername = "<";
			break;
		case 5:
			opername = "<=";
			break;
		default:
			throw new RuntimeException("Unsupported number operation");
		}
		StringBuffer buff = new StringBuffer();
		buff.append(fieldName);
		buff.append(opername);
		buff.append(operand);
		return buff.toString();
	}

}
