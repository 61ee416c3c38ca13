package com.melrinia.util;

import java.util.Vector;

/** Evaluates two expressions and returns the logical AND of their results. */
public class AndOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        try {
            Vector values = interpreter.evalAll(args, context);
            boolean first = ((Boolean) values.firstElement()).booleanValue();
            boolean second = ((Boolean) values.lastElement()).booleanValue();
            return (first && second) ? Atoms.TRUE : Atoms.FALSE;
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-boolean type used for and expression.", args);
        }
    }

    @Override
    public int argumentCount() {
        return 2;
    }
}
