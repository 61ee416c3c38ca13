/*
 * Interpreter builtin that evaluates every argument and multiplies them as BigDecimal values, then
 * returns the product as a number atom.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

public class MultiplyFunction extends AbstractFunction {

    @Override
    public Object evaluate(LispInterpreter c, Vector args, ScopedContext context)  throws InterpreterException {
        // The product starts at 1, so (mul 2 3.5) works out as 1×2 = 2, then 2×3.5 = 7.0.
        BigDecimal p = new BigDecimal("1");
        try {
            Vector values = c.evalAll(args, context);
            for (int i=0;i < values.size();i++) {
                p = p.multiply(
                        (BigDecimal) values.elementAt(i)
                );
            }
        } catch (ClassCastException ce) {
            throw new InterpreterException("Non-numeric type used for multiply expression.", args);
        }
        return Atoms.newNumber(p);
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        // Calls with fewer than two arguments are rejected; there is no upper limit.
        if (args.size()<2) {
            throw new InterpreterException("Incorrect number of arguments to mul.", args);
        }
    }
}
