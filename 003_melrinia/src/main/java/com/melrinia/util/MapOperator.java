/*
 * Interpreter function for map. It requires a function name and an alias, evaluates both to
 * strings, and returns NIL.
 */
package com.melrinia.util;

import java.util.Vector;

public class MapOperator extends AbstractFunction {

@Override
protected Object evaluate(LispInterpreter interp, Vector args, ScopedContext context) throws InterpreterException {
	// Each argument is evaluated and resolved in the current context and then cast to String; a
	// non-string value makes the cast throw.
	String fun = (String) ((ExprValue)interp.evalElement(args.elementAt(0), context)).resolveValue(null, context);
	String source = (String) ((ExprValue)interp.evalElement(args.elementAt(1), context)).resolveValue(null, context);
	return Atoms.NIL;
}

@Override
public void checkArguments(Vector args) throws InterpreterException {
	// Zero or one argument is an error; two or more pass, with no upper limit.
	switch (args.size()) {
	case 0:
		throw new InterpreterException("Missing function name for map.", args);
	case 1:
		throw new InterpreterException("Missing alias for map.", args);
	}
}


}
