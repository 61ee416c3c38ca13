/*
 * Evaluates each argument form in order and returns the last value. A value aliased RETURN ends
 * the loop early and its unwrapped value is returned.
 */
package com.melrinia.util;

import java.util.Vector;

public class Progn extends AbstractFunction {

	@Override
	public Object evaluate(LispInterpreter interp, Vector rest, ScopedContext ctx)
			throws InterpreterException {
		try {
			ExprValue value = Atoms.NIL;

			for (int i = 0; i < rest.size(); ++i) {
				value = (ExprValue) interp.evalElement(rest.elementAt(i), ctx);

				// Forms after the first RETURN are never evaluated.
				if (value.getAlias().equals("RETURN")) {
					return value.getValue(null, ctx);
				}
			}

			return value;
		} catch (ClassCastException e) {
			throw new InterpreterException("Error to" + "expression.", rest);
		}
	}

	@Override
	public Object evaluate(Vector rest, ScopedContext ctx)
			throws InterpreterException {

		return evaluate(LispInterpreter.getInstance(), rest, ctx);
	}

	@Override
	public void checkArguments(Vector alst) throws InterpreterException {
		// Requires at least one form.
		if (alst.size() < 1) {
			throw new InterpreterException(
					"Incorrect number of arguments to progn.", alst);
		}
	}

}
