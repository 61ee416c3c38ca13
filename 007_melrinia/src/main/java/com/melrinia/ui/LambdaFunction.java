/*
 * Builds a new ParameterizedRequest from an optional parameter list and a body, created in the
 * current evaluation context, and names it with an id taken from a shared counter.
 */
package com.melrinia.ui;

import java.util.Vector;

final class LambdaFunction extends AbstractFunction {

	private static long idCounter = 0L;

	public LambdaFunction() {
		super("lambda");
	}

	@Override
	public Object invoke(Vector values, EvalContext ctx) throws FunctionException {
		try {
			String[] params;
			Vector body = new Vector();

			if (values.size() == 1) {
				// no formal parameters
				params = null;
				body.add(values.elementAt(0));
			}
			else {
				// With two arguments, the first must be a vector of QualifiedName items; any other
				// type raises ClassCastException, which is reported as a FunctionException.
				Vector parametersDef = (Vector)values.elementAt(0);
				params = new String[parametersDef.size()];
				for (int i = 0, n = params.length; i < n; ++i) {
					params[i] = ((QualifiedName)parametersDef.elementAt(i)).getName();
				}

				body.add(values.elementAt(1));
			}

			// generate a unique id and a unique name for the new
			// parameterized request
			String id = "#" + String.valueOf(nextId());
			// For a context named main and the third lambda created, this gives the id "#3" and
			// the name "main::#3".
			String name = ctx.getName() + "::" + id;

			// lambda request is created in the context of the current request

			return new ParameterizedRequest(id, name, params, body, ctx);
		} 
		catch (ClassCastException ex) {
			throw new FunctionException(ex.getMessage(), ex);
		}
	}

	/**
	 * Synchronized because the counter is static and shared by all instances; the first id handed
	 * out is 1.
	 */
	private static synchronized long nextId() {
		return ++idCounter;
	}

	@Override
	public void checkArgs(Vector values) throws FunctionException {
		// Accepts one or two arguments and rejects zero or more than two.
		if (values.size() == 0 || values.size() > 2) {
			throw new FunctionException("Wrong number of args"
					+ " (" + values.size() + ") passed to: " + 
					"lambda" + " (0) or (2)");			
		}
	}
}
