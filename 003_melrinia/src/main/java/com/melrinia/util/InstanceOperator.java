package com.melrinia.util;

import java.util.Vector;

/** (instance value "class.Name"): TRUE when the value is an instance of the named Java class. */
public class InstanceOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        Vector values = interpreter.evalAll(args, context);
        try {
            Class clazz = Class.forName((String) values.elementAt(1));
            return clazz.isInstance(values.elementAt(0)) ? Atoms.TRUE : Atoms.FALSE;
        } catch (ClassNotFoundException e) {
            throw new InterpreterException("Unknown class: " + values.elementAt(1), args);
        } catch (ClassCastException e) {
            throw new InterpreterException("Non-string class name used for instance.", args);
        }
    }

    @Override
    public int argumentCount() {
        return 2;
    }
}
