package com.melrinia.util;

import com.melrinia.document.ObjectContent;

import java.util.Vector;

/**
 * The accessor of one field of a structure made by defstruct, named "type-field":
 * (type-field s) gives the field's value, (type-field s value) sets it.
 */
class VariableFunction extends AbstractFunction {
    private final String fieldName;

    VariableFunction(String name, String fieldName) {
        this.name = name;
        this.fieldName = fieldName;
    }

    @Override
    protected Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        try {
            ObjectContent struct = (ObjectContent) ((ExprValue) args.elementAt(0)).resolveValue(null, context);
            if (args.size() > 1)
                struct.set(fieldName, ((ExprValue) args.elementAt(1)).resolveValue(null, context), "Object");
            return LispInterpreter.toSexp(struct.getFieldValue(fieldName));
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-structure type used for " + name + ".", args);
        }
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        if (args.size() != 1 && args.size() != 2)
            throw new InterpreterException("Incorrect number of arguments to " + name + ".", args);
    }
}
