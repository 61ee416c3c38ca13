package com.melrinia.util;

import java.util.Vector;

/** (typeof x): the type name of the value, for example "NUMBER", "STRING" or "JAVA_OBJECT". */
public class TypeofOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        ExprValue value = (ExprValue) interpreter.evalElement(args.firstElement(), context);
        Object inner = value.getValue(null, context);
        // A name gives the type of the value it is bound to.
        while (inner instanceof ExprValue && "NAME".equals(value.getAlias())) {
            value = (ExprValue) inner;
            inner = value.getValue(null, context);
        }
        return Atoms.newString(value.getAlias());
    }

    @Override
    public int argumentCount() {
        return 1;
    }
}
