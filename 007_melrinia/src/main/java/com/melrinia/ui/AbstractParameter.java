/*
 * Holds a condition parameter's array of values. storeValue copies the array and marks it
 * prepared, and open refuses to proceed until that has happened. add registers the field path with
 * a ConditionVisitor, and toString renders the field, the parameter name and the values.
 * Subclasses supply isAccepted and set name for messages.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import java.util.Date;

abstract class AbstractParameter extends AbstractRecordWriter
{
	protected Object[] parameterValues; //parameter values
	protected boolean prepared = false; //have value been prepared
	protected String name = ""; //name of parameter used in messages
	protected FieldPath procedure;
	
	AbstractParameter(FieldPath fieldPath, ComparisonOperator compOp) throws ChainedException
	{
		procedure = fieldPath;
	}
	
	@Override
	void storeValue(ObjectQuery query, Object value) throws ChainedException 
	{
		if(value == null)
		{
			throw new ChainedException(name + " can not be used with NULL");
		}
		// Cloning the array keeps later changes to the caller's array out of this parameter, but
		// the clone is shallow, so the elements themselves are shared. A value that is not an
		// Object[] fails the cast with ClassCastException.
		this.parameterValues = ((Object[]) value).clone();
		this.prepared = true;
	}

	@Override
	void open() throws ChainedException
	{
		if(!prepared)
			throw new InvalidStateException("Parameter not prepared");
		
	}

	@Override
	abstract boolean isAccepted(ConditionVisitor v);

	@Override
	int size()
	{
		return 2;
	}

	@Override
	void add(ConditionVisitor v) 
	{
		v.addField(procedure);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(procedure);
		sb.append(" "+name+" ("); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0, count = parameterValues.length; i < count; i++)
		{
			if (i != 0)
			{
				sb.append(',');
			}
			Object o = parameterValues[i];
			if (o == null)
				sb.append("NULL");
			else if (o instanceof String)
				sb.append('"').append(o).append('"');
			else if(o instanceof Date)
				sb.append('\'').append(dateFormat.format(o)).append('\'');
			else
				sb.append(o);
		}
		sb.append(')');
		return sb.toString();
	}

}
