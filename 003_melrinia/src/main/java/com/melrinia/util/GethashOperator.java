package com.melrinia.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * (gethash table key): the entry of the table under the key, as a place that setf can assign.
 */
public class GethashOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        Vector values = interpreter.evalAll(args, context);
        try {
            return new HashtableVariable(values.elementAt(1), (Hashtable) values.elementAt(0));
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-table type used for gethash.", args);
        }
    }

    @Override
    public int argumentCount() {
        return 2;
    }
}
