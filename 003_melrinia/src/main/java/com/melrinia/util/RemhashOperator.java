package com.melrinia.util;

import java.util.Hashtable;
import java.util.Vector;

/** (remhash table key): removes the entry; TRUE when there was one. */
public class RemhashOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        Vector values = interpreter.evalAll(args, context);
        try {
            return ((Hashtable) values.elementAt(0)).remove(values.elementAt(1)) != null
                    ? Atoms.TRUE : Atoms.FALSE;
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-table type used for remhash.", args);
        }
    }

    @Override
    public int argumentCount() {
        return 2;
    }
}
