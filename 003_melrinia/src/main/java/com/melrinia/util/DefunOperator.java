package com.melrinia.util;

import java.util.Vector;

/**
 * (defun name (arg...) form...): defines a function in the current scope under "name@count", the
 * name the interpreter looks a call up by, and returns it.
 */
public class DefunOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        try {
            String name = (String) ((ExprValue) args.elementAt(0)).getValue(null, context);
            Vector argList = (Vector) ((ExprValue) args.elementAt(1)).getValue(null, context);
            String[] argNames = new String[argList.size()];
            for (int i = 0; i < argNames.length; i++)
                argNames[i] = (String) ((ExprValue) argList.elementAt(i)).getValue(null, context);
            // The body is a list of forms; the interpreter runs a list given to evaluate as a
            // sequence.
            ExprValue body = Atoms.newList(LispInterpreter.tailFromSecond(args));
            NamedArgsCall function = new NamedArgsCall(name, argNames, body);
            context.put(name + '@' + argNames.length, function);
            return function;
        } catch (ClassCastException e) {
            throw new InterpreterException("Illegal defun arguments.", args);
        }
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        if (args.size() < 3)
            throw new InterpreterException("Incorrect number of arguments to defun.", args);
    }
}
