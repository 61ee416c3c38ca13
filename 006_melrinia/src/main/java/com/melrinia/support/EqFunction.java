/*
 * Interpreter function for equality: evaluates the first argument, then compares it with each
 * later argument using ExprValue.equals with the evaluation context, returning EvalResult.TRUE
 * only if all match.
 */
package com.melrinia.support;

import com.melrinia.util.InterpreterException;

import java.util.Vector;

/**
 * Comparison for equality
 */
public class EqFunction extends ExprFunction {

    @Override
    public Object evaluate(Evaluator evaluator, Vector unevaluatedArgs, EvalContext val)
            throws InterpreterException {
        ExprValue argValue;

        // get the first argument
        argValue = (ExprValue) (evaluator.evaluateArg(unevaluatedArgs.elementAt(0), val));

        // iterate through the remaining arguments, if any
        try {
            // Stops at the first mismatch and returns FALSE, so arguments after it are never
            // evaluated.
            for (int i = 1; i < unevaluatedArgs.size(); i++) {
                Object tmpArg = unevaluatedArgs.elementAt(i);
                ExprValue tmpArgValue = (ExprValue) (evaluator.evaluateArg(tmpArg, val));
                if (!argValue
                    .equals(tmpArgValue, val)) return (EvalResult.FALSE);
            }
        } catch (NullPointerException e) {
            // A NullPointerException from a null evaluated argument is turned into an
            // InterpreterException carrying the argument list.
            System.out.println(unevaluatedArgs);
            throw new InterpreterException("Null param", unevaluatedArgs); //$NON-NLS-1$
        }

        return (EvalResult.TRUE);
    }

    @Override
    public void checkArgs(Vector unevaluatedArgs)
            throws InterpreterException {
        // evaluate reads element 0 without a size check, so this check guarantees at least one
        // comparison is made.
        if (unevaluatedArgs.size() < 2) throw (new InterpreterException(
                "Incorrect number of arguments to eq.", unevaluatedArgs)); //$NON-NLS-1$
    }
}
