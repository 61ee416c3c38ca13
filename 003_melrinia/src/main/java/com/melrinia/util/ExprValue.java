/*
 * Holds one interpreter value with its name, alias, text, label, kind and flags; the string
 * setters intern non-null input and ignore null, so passing null keeps the old string. Values may
 * nest, and resolveValue and the scoped equals follow the nesting down to a plain object.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

public class ExprValue {
	protected String name;
	protected String alias;
	protected String text;
	protected Object value;
	protected int kind;
	protected int flags;
	protected String label;
	
	public String getText()
	{
		return text;
	}

	public void setText(String s)
	{
		if (s != null)
			this.text = s.intern();
	}

	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}
	
	public int getKind() {
        return kind;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

	public void setAlias(String u)
	{
		if (u != null)
			this.alias = u.intern();
	}

	/**
	 * Stores the first element of the vector as the value.
	 */
	public void setValue(Vector vector, ScopedContext sc) throws InterpreterException
	{
		this.value = vector.firstElement();
	}

	public Object getValue(Vector vparams, ScopedContext sc) throws InterpreterException
	{
		return value;
	}

	public void setFlags(int i)
	{
		flags = i;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Follows nested values until the result is no longer an ExprValue.
	 * 
	 * @return java.lang.Object
	 */
	public Object resolveValue(Vector vparams, ScopedContext sc) throws InterpreterException
	{
		Object value = getValue(vparams, sc);
		// Each step unwraps one level, so a value holding an ExprValue that holds 5 resolves to 5.
		while (value instanceof ExprValue) {
			value = ((ExprValue) value).getValue(vparams, sc);
		}
		return value;
	}
	
	/* compares resolved values; BigDecimal values are compared numerically
	 */
	public boolean equals(Object obj, ScopedContext sc) 
		throws InterpreterException
	{
		if (!(obj instanceof ExprValue))
			return false;
        
		Object left = ((ExprValue)obj).resolveValue(null, sc);
		Object right = this.resolveValue(null, sc);
		
		// Two values that both resolve to null count as equal; one null side is enough to make the
		// result false.
		if (left == null)
			return (right == null);
        
		// compareTo ignores scale, so 1.0 and 1.00 are equal here even though BigDecimal.equals
		// would reject them; a BigDecimal never equals a non-BigDecimal.
		if (left instanceof BigDecimal) {
			if (right instanceof BigDecimal)
				return ((BigDecimal)left).compareTo((BigDecimal)right)==0;
			else
				return false;
		}
        
		return left.equals(right);
	}

	/**
	 * Copies only the name and alias.
	 * 
	 * @return java.lang.Object
	 */
	@Override
	public Object clone()
	{
		// The copy starts with default fields, so its text, value and label are null and its kind
		// and flags are zero.
		ExprValue val = new ExprValue();
		val.name = (this.name == null) ? null : new String(this.name).intern();
		val.alias = (this.alias == null) ? null : new String(this.alias).intern();
		return val;
	}

	public void setLabel(String s)
	{
		if (s != null)
			label = s.intern();
	}

	/**
	 * @return java.lang.String
	 */
	public String getLabel()
	{
		return label;
	}
}
