package com.melrinia.util;

import java.util.Hashtable;
import java.util.Vector;

/** (clrhash table): removes every entry and gives the table. */
public class ClrhashOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        ExprValue table = (ExprValue) interpreter.evalElement(args.firstElement(), context);
        try {
            ((Hashtable) table.resolveValue(null, context)).clear();
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-table type used for clrhash.", args);
        }
        return table;
    }

    @Override
    public int argumentCount() {
        return 1;
    }
}
