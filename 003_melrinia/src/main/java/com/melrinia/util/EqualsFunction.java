/*
 * Lisp-style equality test that hands the arguments to EqualsFunction2, unwraps the Boolean from
 * its result and maps it onto the interpreter's TRUE or FALSE atom.
 */
package com.melrinia.util;

import java.util.Vector;

/**
 * Custom Equality Test function.
 */
public class EqualsFunction extends AbstractFunction
{
	public EqualsFunction()
	{
		super();
	}

	public Object evaluate(LispInterpreter interpreter, Vector v, ScopedContext context) throws InterpreterException
	{
		try
		{
			EqualsFunction2 function2 = new EqualsFunction2();
			ExprValue evResult = (ExprValue) function2.evaluate(interpreter, v, context);
			return ((Boolean) evResult.getValue(null, context)).booleanValue() ? Atoms.TRUE : Atoms.FALSE;
		}
		catch (Exception e)
		{
			// Any failure, including a result that is not a Boolean, is reported only as this
			// generic error carrying the argument vector.
			throw new InterpreterException("FATAL ERROR!", v);
		}
	}

	public void checkArguments(Vector v) throws InterpreterException
	{
		// Only a lower bound is checked, so two or more arguments pass.
		if (v.size() < 2)
			throw new InterpreterException("Incorrect number of arguments to eq.", v);
	}
}
