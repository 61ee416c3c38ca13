/*
 * Evaluates a subtraction: the first argument minus each later one, left to right, as BigDecimal,
 * wrapped back into a number atom.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * Arithmetic subtraction
 */
public class SubtractFunction extends AbstractFunction {
    public Object evaluate(LispInterpreter interpreter, Vector args,
                           ScopedContext ctx) throws InterpreterException {
        try {
            BigDecimal result = (BigDecimal) evaluateArgument(interpreter,
                    args.elementAt(0), ctx);
            // For (sub 10 3 2): 10 - 3 = 7, then 7 - 2 = 5.
            for (int i = 1; i < args.size(); i++) {
                result = result.subtract((BigDecimal)
                        evaluateArgument(interpreter, args.elementAt(i), ctx));
            }
            return Atoms.newNumber(result);
        } catch (ClassCastException e){
            throw new InterpreterException("Inc type used for sub expression.", args);
        }
    }

    private Object evaluateArgument(LispInterpreter interpreter, Object argument,
                                    ScopedContext ctx) throws InterpreterException {
        ExprValue val = (ExprValue) interpreter.evalElement(argument, ctx);
        return val.resolveValue(null, ctx);
    }

    public void checkArguments(Vector args) throws InterpreterException {
        // Requires at least two arguments; evaluate itself reads element 0 without checking.
        if (args.size() < 2) {
            throw new InterpreterException(
                    "Incorrect number of arguments to sub.", args);
        }
    }
}
