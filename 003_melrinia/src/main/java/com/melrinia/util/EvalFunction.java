/*
 * Lisp eval: evaluates the one argument, which must yield an ExprValue, then evaluates that result
 * as a list in the same scope; any other result type becomes "Invalid param".
 */
package com.melrinia.util;

import java.util.Vector;

public class EvalFunction extends AbstractFunction {

	@Override
	public Object evaluate(LispInterpreter interp, Vector vparams, ScopedContext sc)
			throws InterpreterException {

		try {
			ExprValue decodedForm = (ExprValue) interp.evalElement(vparams.elementAt(0), sc);
			return interp.evalList(decodedForm, sc);
		} catch (ClassCastException cce) {
			
			throw new InterpreterException("Invalid param", vparams);
		}
	}

	@Override
	public void checkArguments(Vector args) throws InterpreterException {
		if (args.size() != 1 ) {
			throw new InterpreterException("Incorrect number of arguments to eval.", args);
		}
	}
}
