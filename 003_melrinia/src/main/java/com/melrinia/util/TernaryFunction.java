package com.melrinia.util;

import java.util.Vector;

/**
 * (consume test a b): evaluates the test and then only the chosen one of a and b.
 */
public class TernaryFunction extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        try {
            boolean test = ((Boolean) interpreter.evalAndGet((ExprValue) args.elementAt(0), context)).booleanValue();
            return interpreter.evalElement(args.elementAt(test ? 1 : 2), context);
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-boolean type used for conditional expression.", args);
        }
    }

    @Override
    public int argumentCount() {
        return 3;
    }
}
