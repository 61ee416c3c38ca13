/*
 * Numeric less-or-equal: evaluates the first and last parameters to BigDecimal and returns the
 * TRUE atom when the first is not greater, so 2 <= 2.00 is true.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

public class LessEqualOperator extends AbstractFunction {

	@Override
	public Object evaluate(LispInterpreter interp, Vector vparams, ScopedContext sc) throws InterpreterException {
		try {
			ExprValue arg1 = (ExprValue) vparams.firstElement();
			BigDecimal op1 = (BigDecimal) interp.evalAndGet(arg1, sc);

			ExprValue arg2 = (ExprValue) vparams.lastElement();
			BigDecimal op2 = (BigDecimal) interp.evalAndGet(arg2, sc);

			return op1.compareTo(op2) <= 0 ? Atoms.TRUE : Atoms.FALSE;

		} catch (ClassCastException cce) {
			throw new InterpreterException("Non-numeric type used for comparison expression.", vparams);
		}
	}

	@Override
	public int argumentCount() {
		return 2;
	}
}
