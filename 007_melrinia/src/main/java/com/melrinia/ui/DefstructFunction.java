/*
 * Implements a two-argument defstruct form whose body names a Java class through includej. It
 * defines the class's generated struct functions and binds the struct name to the Class in the
 * evaluation context.
 */
package com.melrinia.ui;

import java.util.Vector;

final class DefstructFunction extends AbstractFunction {

    public DefstructFunction() {
        super("defstruct");
    }

    @Override
    public int getArgCount() {
        return 2;
    }

    @Override
    public Object invoke(Vector params, EvalContext context)
            throws FunctionException {
        try {
            String name = ((Symbol)params.firstElement()).getName();
            Vector def = (Vector) params.elementAt(1);
            // The body must be a list headed by the includej symbol, with the class name as a
            // String in second place.
            if (!((Symbol)def.firstElement()).getName().equals("includej")) {
                throw new FunctionException("Incorrect function body for defstruct.");
            }

            String cn = (String) def.elementAt(1);
            try {
                Class structClass = Class.forName(cn);
                Vector methods = ValueConverter.createStructFunctions(name, structClass);
                for (int i = 0; i < methods.size(); i++) {
                    AbstractFunction f = (AbstractFunction) methods.elementAt(i);
                    context.define(f.getName(), f);
                }

                context.define(name, structClass);
            } catch (ClassNotFoundException ce) {
                // A missing class only prints a warning. Nothing is defined and the call still
                // returns null.
                System.out.println("WARNING Can't create (defstruct " + name + "...). Class " + cn + " not found");
            }
        } catch (ClassCastException ce) {
            // Arguments of the wrong kind surface as ClassCastException and are rethrown as
            // FunctionException.
            throw new FunctionException(ce.getMessage(), ce);
        }

        return null;
    }
}
