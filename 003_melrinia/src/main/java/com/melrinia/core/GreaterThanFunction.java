package com.melrinia.core;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * The "greater-than" Test of a pair of numbers
 */
public class GreaterThanFunction extends ExpressionFunction {

    @Override
    public Object evaluate(
            EvalContext context, Vector arguments, Environment variables) throws EvalException {

        try {
            // The first and last arguments are the left and right operands; exactly two are
            // expected.
            BigDecimal left =
                    (BigDecimal) context.evaluate(
                            (ExpressionNode) arguments.firstElement(), variables); // BigDecimal

            BigDecimal right =
                    (BigDecimal) context.evaluate(
                            (ExpressionNode) arguments.lastElement(), variables); // BigDecimal

            // Uses compareTo, so scale is ignored: 2.0 and 2.00 are equal and yield FALSE.
            return (left.compareTo(right) > 0) ? TruthValue.TRUE : TruthValue.FALSE;

        } catch (ClassCastException e) {
            throw new EvalException("Non-numeric type used for comparison expression.", arguments);
        }
    }


    @Override
    public int getArgumentCount() {
        return 2;
    }


} // GreaterThanFunction
