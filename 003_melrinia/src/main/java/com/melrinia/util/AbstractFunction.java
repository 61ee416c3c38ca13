package com.melrinia.util;

import java.util.Vector;

/**
 * A function the LISP interpreter calls: a builtin operator, a Java method or constructor, or a
 * function defined in a script. It is itself a value, so a module or scope can bind it to a name.
 * Builtins receive their arguments unevaluated, other functions receive them evaluated.
 */
public abstract class AbstractFunction extends ExprValue {

    /** The module the function was defined in, set by the module form. */
    public String moduleName;

    protected AbstractFunction() {
        setAlias(Atoms.TYPE_NAMES[Atoms.TYPE_FUNCTION_INDEX]);
    }

    protected abstract Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException;

    public Object evaluate(Vector args, ScopedContext context) throws InterpreterException {
        return evaluate(LispInterpreter.getInstance(), args, context);
    }

    /** The number of arguments the function takes, or -1 for any number. */
    public int argumentCount() {
        return -1;
    }

    public void checkArguments(Vector args) throws InterpreterException {
        int count = argumentCount();
        if (count != -1 && args.size() != count)
            throw new InterpreterException("Incorrect number of arguments to " + name + ".", args);
    }
}
