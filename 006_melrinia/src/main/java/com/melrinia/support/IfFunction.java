/*
 * Evaluates a conditional. The first argument must give a Boolean, which picks the second argument
 * or, if present, the third. A false condition with only two arguments gives
 * EvalResult.NULL_VALUE.
 */
package com.melrinia.support;

import java.util.Vector;

public class IfFunction extends ExprFunction {

	@Override
	public Object evaluate(Evaluator interpr, Vector args, EvalContext ctx)
			throws InterpreterException {
		try {
			// The result is cast to ValueChain and its resolved value to Boolean. Either cast
			// failing raises ClassCastException, which is rethrown below as InterpreterException.
			Boolean cond = ((Boolean) ((ValueChain) interpr
					.evaluateNode(args.firstElement(), ctx))
					.resolveFinal(null, ctx));
			// Only the chosen branch is evaluated, so the other branch never runs.
			if (cond.booleanValue()) {
				return interpr.evaluateNode(args.elementAt(1), ctx);
			} else {
				if (args.size() == 3)
					return interpr.evaluateNode(args.elementAt(2), ctx);
				else
					return EvalResult.NULL_VALUE;
			}
		} catch (ClassCastException e) {
			throw new InterpreterException(
					"Non-boolean type used for conditional expression.", args);
		}
	}

	@Override
	public Object evaluate(Vector arguments, EvalContext ee)
			throws InterpreterException {
		return evaluate(Evaluator.getInstance(), arguments, ee);
	}

	@Override
	public void checkArgs(Vector arguments) throws InterpreterException {
		// Accepts if(c, a) and if(c, a, b). Any other argument count is rejected.
		if (arguments.size() == 2 || arguments.size() == 3)
			return;
		throw new InterpreterException(
				"Incorrect number of arguments to if.", arguments);
	}
}
