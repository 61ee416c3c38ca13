package com.melrinia.ui;

import com.melrinia.util.AbstractFunction;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.ScopedContext;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A function of a script module as the Lisp interpreter sees it: its evaluated arguments are
 * passed to the script function and the result comes back as a Lisp value.
 */
class ScriptFunctionWrapper extends AbstractFunction {

    private final Function function;
    private final Scriptable module;

    ScriptFunctionWrapper(String name, Function function, Scriptable module) {
        this.name = name;
        this.function = function;
        this.module = module;
    }

    @Override
    protected Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        Object[] values = LispInterpreter.toObjectArray(args);
        Context.enter();
        try {
            for (int i = 0; i < values.length; i++)
                values[i] = Context.javaToJS(values[i], module);
            return LispInterpreter.toSexp(ScriptModules.callFunction(function, values));
        }
        finally {
            Context.exit();
        }
    }
}
