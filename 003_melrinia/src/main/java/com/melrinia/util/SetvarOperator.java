/*
 * Sets variables from a list read in pairs: first an expression that gives the target, then the
 * value to assign. A NAME target takes the value and is also stored in the module named by the
 * context. A FUNCTION target only takes the value, and any other target throws. Returns the last
 * value assigned, or NIL when there are no arguments.
 */
package com.melrinia.util;

import java.util.Vector;

/**
 * Команда установки значений переменных
 * <p/>
 * пример:
 * <p/>
 * (setvar
 * (x) (input-value 'MyInput'),
 * (y) "my test",
 * (z) (x + b + "ok"))
 */
public class SetvarOperator extends SetfCommand
{
	private final String illegalArgsMessage = "Illegal setvar argements";

	@Override
	public Object evaluate( LispInterpreter interpreter, Vector args,
		ScopedContext context ) throws InterpreterException
	{
		ExprValue result = Atoms.NIL;
		// With an odd number of arguments, elementAt(i + 1) throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		for( int i = 0; i < args.size(); i += 2 )
		{
			try
			{
				// The target is evaluated and not taken as written; any result that is not an
				// ExprValue ends in the ClassCastException handler below.
				ExprValue name = (ExprValue)interpreter.evalElement
					( args.elementAt( i ), context );
				result = (ExprValue)
					interpreter.evalElement( args.elementAt( i + 1 ), context );

				Vector values = new Vector();
				values.addElement( result );

				if( name.getAlias().equals( "NAME" ) )
				{
					String varName = name.getName();
					name.setValue( values, context );
					setVariable( context, result, varName );
				}
				else if( name.getAlias().equals( "FUNCTION" ) )
				{
					name.setValue( values, context );
				}
				else
				{
					// The exception carries the whole argument list and not just the pair that
					// failed.
					throw new InterpreterException( getErrorMessage(), args );
				}
			}
			catch( ClassCastException e )
			{
				throw new InterpreterException( e.toString(), args );
			}
		}
		return result;
	}

	@Override
	protected String getErrorMessage()
	{
		return illegalArgsMessage;
	}

	@Override
	protected void setVariable( ScopedContext context, ExprValue value,
								String name )
	{
		// The module is looked up by the context name through the shared interpreter instance, not
		// the interpreter given to evaluate.
		LispInterpreter.getInstance().getModule( context.getName() )
			.putValue( name, value );
	}
}
