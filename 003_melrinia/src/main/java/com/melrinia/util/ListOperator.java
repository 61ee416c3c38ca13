package com.melrinia.util;

import java.util.Vector;

/** (list a b ...): a vector of the values of its arguments. */
public class ListOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        Vector items = new Vector(args.size());
        for (int i = 0; i < args.size(); i++)
            items.addElement(interpreter.evalElement(args.elementAt(i), context));
        return Atoms.newVector(items);
    }
}
