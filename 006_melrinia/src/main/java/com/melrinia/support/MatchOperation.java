/*
 * Query condition that tests one row field against a caller-supplied Matcher. The constructor
 * accepts only operation type 8. setParameter then supplies the matcher and marks the operation
 * prepared, and checkPrepared throws StateException until that has happened.
 */
package com.melrinia.support;

final class MatchOperation extends OperationBase 
{
	private Matcher matcher;
	private QueryField operand;
	private boolean prepared = false;

	/**
	 * Constructor
	 * @throws ProcessingException 
	 */
	MatchOperation( QueryField field, int type ) throws ProcessingException
	{
		if( type != 8 )
			throw new ProcessingException( "Unsupported match operation: " + type );

		operand = field;
	}

	/**
	 * @throws ProcessingException 
	 * @see com.melrinia.support.OperationBase#setParameter(com.melrinia.support.DocQuery, java.lang.Object)
	 */
	@Override
	void setParameter( DocQuery q, Object value ) throws ProcessingException
	{
		if( value == null )
		{
			throw new ProcessingException( "Matcher can't be NULL" );
		}
		
		// A value that is not a Matcher throws before prepared is set, so any earlier matcher
		// stays in place.
		if( value instanceof Matcher )
			this.matcher = (Matcher)value;
		else
		{
			throw new ProcessingException( "Parameter must implement IMatcher interface" );
		}

		prepared = true;
	}
	
	/**
	 * @see com.melrinia.support.OperationBase#checkPrepared()
	 */
	@Override
	void checkPrepared() 
	{
		if( !prepared )
		{
			throw new StateException( "IMatcher not prepared" );
		}
	}

	/**
	 * Match if the value satisfies IMatcher.
	 * @see com.melrinia.support.OperationBase#matches(com.melrinia.support.Row)
	 */
	@Override
	boolean matches( Row row ) 
	{
		// The row supplies the operand's value, and the matcher alone decides the result.
		Object value = row.getValue( operand );
		return matcher.matches( value );
	}

	/**
	 * @see com.melrinia.support.OperationBase#getOperationType()
	 */
	@Override
	int getOperationType() 
	{
		return 2;
	}

	/**
	 * @see com.melrinia.support.OperationBase#apply(com.melrinia.support.Row)
	 */
	@Override
	void apply(Row row) 	
	{
		row.applyTo( operand );
	}

	@Override
	public String toString() 
	{
		return operand + " match {" + matcher + "}";
	}
}
