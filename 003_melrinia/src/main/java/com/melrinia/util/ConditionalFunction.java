package com.melrinia.util;

import java.util.Vector;

/**
 * (cond (test form...) ...): evaluates the tests in order and, for the first that is true, its
 * forms, giving the last one's value; NIL when no test holds.
 */
public class ConditionalFunction extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        try {
            for (int i = 0; i < args.size(); i++) {
                Vector clause = (Vector) ((ExprValue) args.elementAt(i)).getValue(null, context);
                if (((Boolean) interpreter.evalAndGet((ExprValue) clause.firstElement(), context)).booleanValue()) {
                    Object result = Atoms.NIL;
                    for (int j = 1; j < clause.size(); j++)
                        result = interpreter.evalElement(clause.elementAt(j), context);
                    return result;
                }
            }
            return Atoms.NIL;
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-boolean type used for conditional expression.", args);
        }
    }
}
