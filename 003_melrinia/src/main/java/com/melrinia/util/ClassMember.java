package com.melrinia.util;

import java.util.Vector;

/**
 * A function without arguments giving one field of the structure it belongs to, such as the Java
 * class of a structure made from a class ("type-class").
 */
class ClassMember extends AbstractFunction {
    private final String fieldName;
    private final VariableRef owner;

    ClassMember(String name, String fieldName, VariableRef owner) {
        this.name = name;
        this.fieldName = fieldName;
        this.owner = owner;
    }

    @Override
    protected Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        return LispInterpreter.toSexp(owner.getFieldValue(fieldName));
    }

    @Override
    public int argumentCount() {
        return 0;
    }
}
