package com.melrinia.ui;

import java.util.Vector;

/*
 * The <code>setf</code> function. Syntax: <code>(setf sym val [sym val]) </code>.
 * Setf assigns a value to a variable. Setf requires short names
 * for variables; a <code>gethash</code> accessor may be used instead of a variable.<p>
 * Multiple assignments can be performed using setf: <code>(setf sym1 val1 sym2 val2 sym3 val3...)</code>.<p>
 * An example:<br>
 * <code>(setf X "number" Y 2)</code>
 */

final class SetfFunction extends AbstractFunction {

    public SetfFunction() {
        super("setf");
    }

    /**
     * Evaluates each value and assigns it to its variable or accessor.
     */

     @Override
     public Object invoke(Vector args, EvalContext ctx) throws FunctionException {
        Object tmp = null;

        // Pairs are handled left to right, so a later value expression can see a variable assigned
        // earlier in the same call. The result is the last value assigned.
        for (int i = 0 ; i < args.size(); i = i + 2) {
            try {
                Object sym = args.elementAt(i);
                // The value is evaluated before the target is checked, so a bad target still lets
                // the value's side effects happen.
                tmp = ContextHandle.evaluate(args.elementAt(i + 1), ctx);

                if (sym instanceof FunctionSymbol) {
                    FunctionSymbol fs = (FunctionSymbol)sym;
                    String name = fs.getName2();

                    // Only unprefixed names are accepted, and a prefixed symbol fails the whole
                    // call. Pairs assigned before it keep their values.
                    if (fs.getPrefix() != null) {
                        throw new FunctionException("setf requires short name");
                    }

                    ctx.setVariable(name, tmp);
                } else {
                    if (sym instanceof Vector) { // This will use accessors.
                        Vector sexp = (Vector)sym;
                        Object fn = sexp.get(0);

                        if (fn instanceof FunctionSymbol) {
                            FunctionSymbol fs = (FunctionSymbol)fn;
                            String accessor = fs.getName2();

                            if ("gethash".equals(accessor)) {
                                HashAccessor func = new HashAccessor();
                                // The gethash arguments after the function name are evaluated, and
                                // the new value is appended as the last argument. For example,
                                // (gethash h k) with value v becomes apply(h, k, v).
                                Vector newargs = new Vector(sexp.size());

                                for (int j = 1; j < sexp.size(); j++) {
                                    newargs.add(ContextHandle.evaluate(sexp.get(j), ctx));
                                }

                                newargs.add(tmp);
                                func.apply(newargs);
                            } else {
                                throw new FunctionException("Unsupported accessor in setf: " + accessor);
                            }
                        } else {
                            throw new FunctionException("Illegal setf argements");
                        }
                    } else {
                        throw new FunctionException("Illegal setf argements");
                    }
                }
            } catch (ClassCastException cce) {
                throw new FunctionException(cce.toString());
            }
        }
        return tmp;
    }

    @Override
    public void checkArgs(Vector args) throws FunctionException{
            if (args.size() < 2) {
                throw new FunctionException("Too few arguments to setf.");
            }

        // An odd count is rejected here, which keeps invoke from reading past the end at i + 1.
        if (args.size() % 2 != 0) {
            throw new FunctionException("setf requires variable value pairs.");
        }
    }
}
