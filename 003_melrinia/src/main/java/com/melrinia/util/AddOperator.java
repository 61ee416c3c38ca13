package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * Arithmetic addition of two or more numbers, for example (add 1 2 3) gives 6.
 */
public class AddOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        BigDecimal sum = BigDecimal.ZERO;
        try {
            Vector values = interpreter.evalAll(args, context);
            for (int i = 0; i < values.size(); i++)
                sum = sum.add((BigDecimal) values.elementAt(i));
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-numeric type used for add expression.", args);
        }
        return Atoms.newNumber(sum);
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        if (args.size() < 2)
            throw new InterpreterException("Incorrect number of arguments to add.", args);
    }
}
