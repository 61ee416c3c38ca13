package com.melrinia.util;

import java.util.Vector;

/** Evaluates two expressions and returns the logical OR of their results. */
public class OrOperator extends AbstractFunction {

    /** Performs the OR operation. */
    @Override
    public Object evaluate(LispInterpreter itp, Vector params, ScopedContext env) throws InterpreterException {

        try {
            Vector values = itp.evalAll(params, env);
            // convert to boolean for evaluation
            boolean first = ((Boolean) values.firstElement()).booleanValue();
            // The first and last evaluated values are combined; with arity 2 these are the two
            // operands.
            boolean second = ((Boolean) values.lastElement()).booleanValue();
            return (first || second) ?
                    (ExprValue) Atoms.TRUE : (ExprValue) Atoms.FALSE;
        } catch (ClassCastException e) {
            // Any non-Boolean operand is reported as an InterpreterException.
            throw new InterpreterException("Non-boolean type used for and expression.", params);
        }
    }


    /** This function requires two arguments.  */
    @Override
    public int argumentCount() {
        return 2;
    }
}
