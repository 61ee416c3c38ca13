/*
 * Routes calls to one function name by argument count. register adds fixed or parameterized
 * handlers, or merges another overloaded function of the same name. invoke runs the handler
 * registered for the call's exact count, then one under -1 that takes any count. Failing both, it
 * throws and lists the accepted counts.
 */
package com.melrinia.ui;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

final class OverloadedFunction extends AbstractFunction {

	private Hashtable handlers = new Hashtable();

	public OverloadedFunction(String name) {
		super(name);
	}

	void register(Object o, boolean overwrite) {
		if (o instanceof OverloadedFunction)
			mergeFrom((OverloadedFunction) o, overwrite);
		else if (o instanceof ParameterizedRequest)
			putHandler((ParameterizedRequest) o, overwrite);
		else if (o instanceof FixedFunction)
			putHandler((FixedFunction) o, overwrite);
		else
			throw new IllegalArgumentException("unsupported fn: " + o);
	}

	private void putHandler(AbstractFunction fn, boolean overwrite) {
		Integer key = new Integer(fn.getArgCount());
		// Without overwrite, the first handler for a count stays and later ones are ignored.
		if (overwrite || !handlers.containsKey(key))
			handlers.put(key, fn);
	}

	private void mergeFrom(OverloadedFunction another, boolean overwrite) {
		// Merging across different names is refused, so one instance never mixes functions.
		if (!another.getName2().equals(getName2()))
			throw new IllegalArgumentException(another.getName2() + "!="
					+ getName2());

		for (Iterator i = another.handlers.values().iterator(); i.hasNext();)
			putHandler((AbstractFunction) i.next(), overwrite);
	}

	@Override
	public Object invoke(Vector args, EvalContext context)
			throws FunctionException {
		// An exact count match wins over the any-count handler under -1.
		AbstractFunction val = (AbstractFunction) handlers.get(new Integer(args
				.size()));
		if (val != null)
			return val.invoke(args, context);

		// обработчик с произвольным числом аргументов
		AbstractFunction anyArg = (AbstractFunction) handlers.get(new Integer(
				-1));
		if (anyArg != null)
			return anyArg.invoke(args, context);

		Object registered[] = handlers.keySet().toArray();
		// The keys are Integers, so the message lists counts in ascending order: handlers for 2
		// and 1 give "(1) or (2)".
		Arrays.sort(registered);
		StringBuffer acceptable = new StringBuffer();
		for (int i = 0; i < registered.length; i++) {
			if (i != 0)
				acceptable.append(" or ");
			acceptable.append('(').append(registered[i]).append(')');
		}
		throw new FunctionException("Wrong number of args (" + args.size()
				+ ") passed to: " + getName2() + " " + acceptable.toString());
	}
}
