/*
 * Implements setf: arguments are evaluated in pairs as target and value. Each value is bound under
 * a name target in the context, or handed to a function target. The last assigned value is
 * returned.
 */
package com.melrinia.util;

import java.util.Vector;

public class SetfCommand extends AbstractFunction {

    private final String message = "Illegal setf argements";

    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        ExprValue value = Atoms.NIL;

        // Stepping by two relies on checkArguments having ensured an even count. For (setf a 1 b
        // 2) the pairs are (a, 1) then (b, 2), and the result is the evaluated second value.
        for (int i = 0; i < args.size(); i += 2) {
            try {
                ExprValue var = (ExprValue) interpreter.evalElement(args.elementAt(i), context);
                value = (ExprValue) interpreter.evalElement(args.elementAt(i + 1), context);
                Vector vargs = new Vector();
                vargs.addElement(value);
                if (var.getAlias().equals("NAME")) {
                    String key = var.getName();
                    var.setValue(vargs, context);
                    // When the value is itself a name, its resolved value is stored under the key
                    // instead of the name expression. Other values go through setVariable, which
                    // subclasses may override.
                    if (value.getAlias().equals("NAME")) {
                        context.put(key, value.getValue(null, context));
                    } else {
                        setVariable(context, value, key);
                    }
                } else if (var.getAlias().equals("FUNCTION")) {
                    var.setValue(vargs, context);
                } else {
                    throw new InterpreterException(getErrorMessage(),
                            args);
                }
            } catch (ClassCastException cce) {
                // Any wrong type met during evaluation is reported as an InterpreterException
                // carrying the arguments.
                throw new InterpreterException(cce.toString(), args);
            }
        }

        // With no pairs the result stays NIL.
        return value;
    }

    protected String getErrorMessage() {
        return message;
    }

    protected void setVariable(ScopedContext context, ExprValue value, String key) {
        context.put(key, value);
    }

    @Override
    public Object getValue(Vector args, ScopedContext context)
            throws InterpreterException {
        return evaluate(LispInterpreter.getInstance(), args, context);
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        if (args.size() < 2) {
            throw new InterpreterException("Too few arguments to setf.", args);
        }
        if (args.size() % 2 != 0) {
            throw new InterpreterException("setf requires variable value pairs.", args);
        }
    }

}
