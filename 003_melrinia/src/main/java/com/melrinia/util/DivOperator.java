/*
 * Lisp div function that evaluates every argument, then divides the first by each of the rest in
 * turn. For example, (div 100 5 2) gives 20 and then 10.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

public class DivOperator extends AbstractFunction {

    @Override
    public Object evaluate(LispInterpreter interpreter, Vector params, ScopedContext closure) throws InterpreterException {
        try {
            Vector evaled = interpreter.evalAll(params, closure);
            BigDecimal bn = (BigDecimal) evaled.firstElement();
            for (int i = 1; i < evaled.size(); i++) {
                // rounding mode 6 is half-even
                bn = bn.divide((BigDecimal) evaled.elementAt(i), 6);
            }
            return Atoms.newNumber(bn);
        } catch (ClassCastException e) {
            throw new InterpreterException("Inc type used for div expression.", params);
        }
    }

    @Override
    public void checkArguments(Vector params) throws InterpreterException {
        // At least a dividend and one divisor are required.
        if (params.size() < 2) {
            throw new InterpreterException("Incorrect number of arguments to div.", params);
        }
    }
}
