/*
 * Built-in function registered as "function" that takes one argument, a QualifiedName or a String.
 * It turns that argument into the AbstractFunction it names and returns the function object
 * without calling it.
 */
package com.melrinia.ui;

import java.util.Vector;

/**
 * Resolves a function by its (qualified) name.
 */
final class FunctionResolver extends AbstractFunction {

    public FunctionResolver() {
        super("function");
    }

    @Override
    public Object invoke(Vector args, EvalContext ds) throws FunctionException {
        Object mname = ContextHandle.evaluate(args.get(0), ds);
        QualifiedName qname = null;
        if (mname instanceof QualifiedName) {
            qname = (QualifiedName) mname;
        } else if (mname instanceof String) {
            qname = new QualifiedName((String) mname);
        }

        AbstractFunction function = null;
        if (qname != null) {
            qname.parse();
            // The parsed name is looked up in the evaluation context; a result that is not an
            // AbstractFunction fails the cast.
            function = (AbstractFunction) ContextHandle.lookup(qname, ds, true);
        }

        // Arguments of any other type and names that are not found both end here, with the
        // argument in the message.
        if (function == null) {
            throw new FunctionException("Function " + mname + " not found.");
        }

        return function;
    }

    @Override
    public int getArgCount() {
        return 1;
    }

}
