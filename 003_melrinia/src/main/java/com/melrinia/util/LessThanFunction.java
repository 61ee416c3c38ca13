/*
 * Interpreter builtin with two arguments. It evaluates the first and last arguments to BigDecimal
 * and returns Atoms.TRUE only when the first is strictly below the second.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

public class LessThanFunction extends AbstractFunction {

    @Override
    public Object evaluate(LispInterpreter c, Vector args, ScopedContext scope)  throws InterpreterException {
        int res = -1;

        try {
            BigDecimal i1 = (BigDecimal) c.evalAndGet((ExprValue)(args.firstElement()), scope);
            BigDecimal i2 = (BigDecimal) c.evalAndGet((ExprValue)(args.lastElement()), scope);

            res = i1.compareTo(i2);
        } catch (ClassCastException ce) {
            throw new InterpreterException("Non-numeric type used for comparison expression.", args);
        }
        return res<0 ? Atoms.TRUE : Atoms.FALSE;
    }

    @Override
    public int argumentCount() {
        return 2;
    }
}
