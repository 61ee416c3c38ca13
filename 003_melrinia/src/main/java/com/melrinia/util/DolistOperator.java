package com.melrinia.util;

import java.util.Vector;

/**
 * (dolist (var list) form...): evaluates the forms once for each item of the list, with the
 * variable bound to the item; gives NIL.
 */
public class DolistOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        try {
            Vector spec = (Vector) ((ExprValue) args.firstElement()).getValue(null, context);
            String var = (String) ((ExprValue) spec.elementAt(0)).getValue(null, context);
            Vector items = (Vector) interpreter.evalAndGet((ExprValue) spec.elementAt(1), context);
            for (int i = 0; i < items.size(); i++) {
                context.put(var, LispInterpreter.toSexp(items.elementAt(i)));
                for (int j = 1; j < args.size(); j++)
                    interpreter.evalElement(args.elementAt(j), context);
            }
            return Atoms.NIL;
        } catch (ClassCastException e) {
            throw new InterpreterException("Illegal dolist arguments.", args);
        }
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        if (args.size() < 1)
            throw new InterpreterException("Incorrect number of arguments to dolist.", args);
    }
}
