package com.melrinia.util;

/**
 * Evaluates expression <code>":gt(n)"</code> - 
 * returns true if the index of the node is greater than the specified value.
 */
public final class GreaterThanEvaluator extends IndexEvaluator
{
	public GreaterThanEvaluator(int greaterThan)
	{
		super(greaterThan);
	}

	@Override
	public boolean compare(final DomElement root, final DomElement element)
	{
		// Strict comparison: with gt(2) indices 3 and above match, index 2 does not.
		return element.getIndex().intValue() > index;
	}

	@Override
	public String toString()
	{
		return String.format(":gt(%d)", new Object[] { index });
	}
}
