/*
 * Evaluates a two-argument numeric greater-than-or-equal test for the interpreter. It evaluates
 * the first and last arguments as BigDecimal values and returns the TRUE or FALSE atom.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * Greater-than-or-equal comparison of two numeric arguments.
 */
public class GteOperator extends AbstractFunction {
    public Object evaluate(LispInterpreter interpreter,
                           Vector args,
                           ScopedContext context)
        throws InterpreterException {
        try {
            // Only the first and last elements are evaluated, which matches the count of two that
            // argumentCount declares.
            BigDecimal leftArg =
                (BigDecimal)interpreter.evalAndGet((ExprValue)args.firstElement(), context);
            BigDecimal rightArg =
                (BigDecimal)interpreter.evalAndGet((ExprValue)args.lastElement(), context);

            // compareTo ignores scale, so 2.0 and 2.00 compare equal and the result is TRUE.
            return(leftArg.compareTo(rightArg) >= 0
                   ? Atoms.TRUE
                   : Atoms.FALSE);
        } catch(ClassCastException cce) {
            // A non-BigDecimal value fails the cast and is reported as an InterpreterException
            // that carries the argument list.
            throw new InterpreterException("Non-numeric type used for comparison expression.",
                                           args);
        }
    }

    public int argumentCount() { return 2; }
}
