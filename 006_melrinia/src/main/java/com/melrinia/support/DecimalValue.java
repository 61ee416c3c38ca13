/*
 * Value node that compares values as BigDecimal: a BigDecimal is returned as is, and any other
 * value is parsed from its toString text.
 */
package com.melrinia.support;

import java.math.BigDecimal;

/**
 * <b>Description:</b>  Predstavljaet znachenie, sravnenie kotorogo proishodit kak BigDecimal.<br>
 */
public final class DecimalValue extends com.melrinia.util.ValueNode
{
	public DecimalValue(Object value)
	{
		super(value);
	}

	public BigDecimal toBigDecimal(Object value)
	{
		// Null is rejected with IllegalArgumentException. Text that is not numeric makes the
		// BigDecimal constructor throw NumberFormatException.
		if(value instanceof BigDecimal)
			return (BigDecimal)value;
		else if(value != null)
			return new BigDecimal(value.toString());
		else
			throw new IllegalArgumentException();
	}

	@Override
	public Comparable toComparable(Object value)
	{
		return toBigDecimal(value);
	}
}
