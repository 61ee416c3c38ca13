/*
 * Interpreter function that evaluates its first and last arguments and returns Atoms.TRUE when the
 * first is numerically larger, otherwise Atoms.FALSE.
 */
package com.melrinia.core;

import com.melrinia.util.AbstractFunction;
import com.melrinia.util.Atoms;
import com.melrinia.util.ExprValue;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.ScopedContext;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * The "greater-than" Test of a pair of numbers
 */
public class GreaterThanFunction extends AbstractFunction {

    @Override
    public Object evaluate(
            LispInterpreter context, Vector arguments, ScopedContext variables) throws InterpreterException {

        try {
            BigDecimal left =
                    (BigDecimal) context.evalAndGet(
                            (ExprValue) arguments.firstElement(), variables); // BigDecimal

            BigDecimal right =
                    (BigDecimal) context.evalAndGet(
                            (ExprValue) arguments.lastElement(), variables); // BigDecimal

            // compareTo ignores scale, so 2.0 against 2.00 counts as equal and gives FALSE, while
            // 3 against 2.5 gives TRUE.
            return (left.compareTo(right) > 0) ? Atoms.TRUE : Atoms.FALSE;

        } catch (ClassCastException e) {
            // Reached when an argument isn't an ExprValue or when either evaluated result isn't a
            // BigDecimal.
            throw new InterpreterException("Non-numeric type used for comparison expression.", arguments);
        }
    }


    @Override
    public int argumentCount() {
        // Declares exactly two arguments, since evaluate reads only the first and last elements.
        return 2;
    }


} // GreaterThanFunction
