package com.melrinia.util;

import java.util.Vector;

/** Prints the values of its arguments on one line of the standard output; gives NIL. */
public class PrintlnOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        Vector values = interpreter.evalAll(args, context);
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < values.size(); i++)
            line.append(values.elementAt(i));
        System.out.println(line);
        return Atoms.NIL;
    }
}
