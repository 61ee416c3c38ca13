package com.melrinia.support;

import java.math.BigDecimal;

/**
 * Implements search by numbers. Searching could be done by following equality operation:
 * <ul>
 * <li><code>0</code> - is equal</li>
 * <li><code>1</code> - is not equal</li>
 * <li><code>2</code> - is greater then</li>
 * <li><code>3</code> - is greater or equal then</li>
 * <li><code>4</code> - is less then</li>
 * <li><code>5</code> - is less or equal then</li>
 * </ul>
 */
final class NumberCondition extends QueryCondition{
	private BigDecimal value;
	private int operator;
	private String fieldName;

	/**
	 * Creates new instance of comparison between values.
	 *
	 * @param fieldName The name of field.
	 * @param operator Search operation.
	 * @param value String representation of value.
	 * @throws QueryException if operator is wrong.
	 */
	public NumberCondition(String fieldName, int operator, String value) throws QueryException{
		// Only operators 0 to 5 are accepted. Any other value throws QueryException and leaves the
		// fields unset.
		switch(operator){
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				this.fieldName = fieldName;
				this.operator = operator;
				// A null value is allowed and stays null, so toString prints "null" in its place.
				// A string BigDecimal cannot parse throws NumberFormatException.
				if ( value != null){
					this.value = new BigDecimal(value);
				}
				break;
			default:
				throw new QueryException("query.number.wrongoper");
		}
	}

	/**
	 * Returns string represnetation of search condition. This string represents
	 * conditional expression on query language.
	 * 
	 * @return String represnetation of search condition.
	 */
	@Override
	public String toString(){
		String operation;
		switch(operator){
			case 0: operation = "=="; break;
			case 1: operation = "!="; break;
			case 2: operation = ">"; break;
			case 3: operation = ">="; break;
			case 4: operation = "<"; break;
			case 5: operation = "<="; break;
			// The constructor rejects other operators, so this branch is reached only if operator
			// is changed after construction.
			default: throw new RuntimeException("Unsupported number operation");
		}
		StringBuffer buffer = new StringBuffer();
		// There are no spaces and no quoting. For example, "amount>=10.5".
		buffer.append(fieldName).append(operation).append(value);
		return buffer.toString();
	}
}
