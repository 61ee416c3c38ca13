/*
 * A query condition that tests one field path of a data node against a bound right-hand value, for
 * equality or inequality. The condition must be bound through setArgument before prepare is
 * called, because prepare throws until then.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.util.Date;

final class EqualityCondition
	extends Condition
{
	private FieldPath operand;
	private Object rhs;
	// 0 - равенство, 1 - неравенство
	private int operator;
	private boolean prepared = false;

	private ValueMatcher matcher;
	
	EqualityCondition(FieldPath operand, int operator)
		throws DocSyncException
	{
		// Only codes 0 and 1 are accepted; any other code throws DocSyncException before a field
		// is set.
		switch(operator)
		{
			case 0:
			case 1:
				this.operand = operand;
				this.operator = operator;
				return;
		}
		throw new DocSyncException("Unsupported number operation");
	}

	@Override
	void setArgument(ObjectQuery context, Object rhs)
	{
		this.rhs = rhs;
		// Setting this flag is the only way prepare can pass.
		prepared = true;
		matcher = ComparatorFactory.create(rhs);
	}
	
	@Override
	void prepare()
	{
		if(!prepared)
			throw new ChainedException2("Value not prepared");
	}

	@Override
	boolean matches(DataNode dn)
	{
		Object otherValue = dn.getPath(operand);
        boolean equal = (otherValue == null) ? (rhs == null) : matcher.isFalse(otherValue);
		// Operator 0 returns the equality result as it is, and operator 1 negates it.
		return operator == 0 ? equal : !equal;
	}
	
	@Override
	int precedence()
	{
		return 2;
	}
	
	@Override
	void apply(DataNode dn)
	{
		dn.putPath(operand);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(operand);
		sb.append(operator == 0 ? "==" : "!=");
		// Strings get double quotes and dates get single quotes, so x=="a" reads differently from
		// x==a, and a null value prints as NULL.
		if(rhs == null)
			sb.append("NULL");
		else if(rhs instanceof String)
			sb.append('"').append(rhs).append('"');
		else if(rhs instanceof Date)
			sb.append('\'').append(dateFormat.format(rhs)).append('\'');
		else
			sb.append(rhs);
		return sb.toString();
	}

	int getOperator()
	{
		return operator;
	}
	
	Object getRhs()
	{
		return rhs;
	}
	
	FieldPath getOperand()
	{
		return operand;
	}
}
