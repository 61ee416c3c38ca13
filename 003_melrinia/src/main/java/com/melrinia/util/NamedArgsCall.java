package com.melrinia.util;

import java.util.Vector;

/** A function that binds the values passed to it to named local
 * variables and then evaluates its body with those bindings. */
public class NamedArgsCall extends AbstractFunction {
    /** The names to be assigned to the arguments */
    private String[] argNames;
    /** The expression to evaluate after the arguments are set up */
    private ExprValue body;

    /** Creates a new NamedArgsCall object.
     * @param name the name of the function
     * @param argNames the names to use for the arguments
     * @param body the expression to evaluate after the arguments are bound */
    public NamedArgsCall(String name, String[] argNames, ExprValue body) {
        // The name is interned, so equal function names share one String instance.
        this.name = name.intern();
        this.argNames = argNames;
        this.body = body;
    }

    /** Evaluates a call to this function. This assigns the given arguments
     * to their names, as specified in the instance variable.
     * @param itp the interpreter to use to evaluate the call
     * @param params the arguments passed to this function
     * @param env the context in which to evaluate this call */
    @Override
    public Object evaluate(LispInterpreter itp, Vector params, ScopedContext env) throws InterpreterException {
        // Arguments are bound positionally in a new scope over env, so the caller's bindings with
        // these names stay as they were. params needs at least argNames.length elements or
        // elementAt throws; extra params are ignored.
        ScopedContext local = new ScopedContext(env);
        for (int i = 0; i < argNames.length; i++)
            local.put(
                    argNames[i],
                    params.elementAt(i));

        // evaluate the body
        return itp.evaluate(body, local);
    }


    /** Returns the number of arguments this function requires.
     * This value is equal to the number of argument names. */
    @Override
    public int argumentCount() {
        // The arity equals the number of names, so callers can check argument counts before
        // evaluate indexes params.
        return argNames.length;
    }
}
