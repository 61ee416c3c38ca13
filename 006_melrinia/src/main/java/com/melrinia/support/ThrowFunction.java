/*
 * Expression function that evaluates its single argument and always throws InterpreterException. A
 * string becomes the message, a Throwable is wrapped, and any other value gives a fixed error.
 */
package com.melrinia.support;

import java.util.Vector;

public class ThrowFunction extends ExprFunction
{
	@Override
	public Object evaluate(Evaluator evaluator, Vector args, EvalContext context) throws InterpreterException
	{
		// The evaluated argument is cast to ValueChain and resolved with a null first argument.
		Object result = ((ValueChain)evaluator.evaluate(args
			.elementAt(0), context)).resolveFinal(
			null, context );
		
		if( result instanceof String )
		{
			String msg = (String)result;
			throw new InterpreterException( msg, "" );
		}
		else if( result instanceof Throwable )
			throw new InterpreterException( (Throwable)result );
		else
			throw new InterpreterException( "Non-error type used for throw expression.", args );
	}

	@Override
	public void checkArgs(Vector args) throws InterpreterException
	{
		if( args.size() != 1 )
			throw new InterpreterException( "Incorrect number of arguments to add.", args );
	}

}
