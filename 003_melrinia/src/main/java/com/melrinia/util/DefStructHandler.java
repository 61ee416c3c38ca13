package com.melrinia.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Handles the defstruct form: registers the structure and its member functions in the context.
 */
public class DefStructHandler extends AbstractFunction {

    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext ctx) throws InterpreterException {

        try {
            AbstractFunction bb = null;
            String structName = (String) ((ExprValue) args.firstElement()).getValue(null, ctx);
            VariableRef b = null;
            // Each remaining argument evaluates to a vector whose first element names a field; a
            // second element, if present, supplies the default value.
            for (int i = 1; i < args.size(); i++) {
                Vector t = null;
                t = (Vector) ((ExprValue) args.elementAt(i)).getValue(null, ctx);

                String fieldName = (String) ((ExprValue) t.firstElement()).getValue(null, ctx);
                // An "includej" entry replaces the builder, so fields declared before it stay in
                // the old builder and fields after it go to the included one.
                if (fieldName.equals("includej")) {
                    String defStructName = (String) ((ExprValue) t.elementAt(1)).resolveValue(null, ctx);
                    b = new IncludeBuilder(structName, defStructName);
                    Iterator c = ((IncludeBuilder) b).getMembers().iterator();
                    while (c.hasNext()) {
                        bb = (AbstractFunction) c.next();
                        ctx.put(bb.getName(), bb);
                    }
                    // The structure name is rebound to the included definition as a type 7 atom
                    // each time an include entry is seen.
                    ctx.put(structName, new Atoms(structName, ((IncludeBuilder) b).getStructClass(), 7));

                } else {

                    // The builder is created lazily, once, for plain fields, and then reused for
                    // every later field.
                    if (b == null) {
                        b = new VariableRef(structName);
                    }

                    Object defaultValue = null;
                    if (t.size() > 1) {
                        defaultValue = interpreter.evalElement(t.elementAt(1), ctx);
                    }
                    bb = b.declareVariable((String) ((ExprValue) t.firstElement()).getValue(null, ctx), defaultValue);
                    ctx.put(bb.getName(), bb);
                }
            }
            return Atoms.NIL;
        } catch (ClassCastException e) {
            throw new InterpreterException(e.toString(), args);
        }
    }

    @Override
    public Object evaluate(Vector args, ScopedContext ctx) throws InterpreterException {
        return evaluate(LispInterpreter.getInstance(), args, ctx);
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        // At least a name and one entry are required, so an empty structure is rejected before
        // invoke runs.
        if (args.size() < 2) {
            throw new InterpreterException("Missing function body for defstruct.", args);
        }
    }

}
