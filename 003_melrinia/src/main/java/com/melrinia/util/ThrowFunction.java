/*
 * Evaluates its single argument and always ends by throwing InterpreterException. A String becomes
 * the message, a Throwable becomes the cause, and any other value produces a non-error-type
 * report. checkArguments requires exactly one argument.
 */
package com.melrinia.util;

import java.util.Vector;

/**
 * Lisp interpreter's function "throw". Throw user exception.
 *
 */
public class ThrowFunction extends AbstractFunction
{
    @Override
    public Object evaluate(LispInterpreter interp, Vector args, ScopedContext context) throws InterpreterException
    {
        ExprValue inElement = (ExprValue)interp.evalElement(args.elementAt(0), context);
        // The resolved value alone decides which of the three exceptions is thrown.
        Object obj = inElement.resolveValue(null, context);

        if (obj instanceof String) {
            String error = (String)obj;
            throw new InterpreterException(error, "");
        }
        else  if (obj instanceof Throwable) {
            Throwable th = (Throwable)obj;
            throw new InterpreterException(th);
        }
        else {
            throw new InterpreterException("Non-error type used for throw expression.", args);
        }
    }

    /**
     * Check number of argument.
     */
    @Override
    public void checkArguments(Vector args) throws InterpreterException
    {
        // Any argument count other than one is rejected before evaluation.
        if (args.size() != 1)
            throw new InterpreterException("Incorrect number of arguments to add.", args);
    }
}
