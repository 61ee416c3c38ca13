/*
 * Negates a single boolean argument by evaluating the arguments and inverting the first result,
 * returning the FALSE or TRUE atom.
 */
package com.melrinia.util;

import java.util.Vector;

/**
 * Logical negation of a single boolean argument.
 */
public class NotOperator extends AbstractFunction {
    public Object evaluate(LispInterpreter interpreter,
                           Vector args,
                           ScopedContext context)
        throws InterpreterException {
        try {
            // evalAll evaluates every argument but only the first result is used, and a
            // non-Boolean value raises the exception below.
            return(((Boolean)interpreter.evalAll(args, context).firstElement()).booleanValue()
                   ? Atoms.FALSE
                   : Atoms.TRUE);
        } catch(ClassCastException cce) {
            throw new InterpreterException("Non-boolean type used for and expression.",
                                           args);
        }
    }

    public int argumentCount() { return 1; }
}
