/*
 * Evaluates a defstruct form: the first argument yields the structure name, and each later
 * argument yields a field spec vector whose first element is a name. An "includej" spec builds an
 * IncludeBuilder from the named definition and binds its members and the structure name in ctx.
 * Any other spec declares a field on the current builder and binds the returned member function.
 * Any ClassCastException becomes an InterpreterException.
 */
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
            AbstractFunction member = null;
            String structName = (String) ((ExprValue) args.firstElement()).getValue(null, ctx);
            VariableRef builder = null;
            for (int i = 1; i < args.size(); i++) {
                Vector fieldSpec = null;
                fieldSpec = (Vector) ((ExprValue) args.elementAt(i)).getValue(null, ctx);

                String fieldName = (String) ((ExprValue) fieldSpec.firstElement()).getValue(null, ctx);
                if (fieldName.equals("includej")) {
                    String defStructName = (String) ((ExprValue) fieldSpec.elementAt(1)).resolveValue(null, ctx);
                    builder = new IncludeBuilder(structName, defStructName);
                    Iterator members = ((IncludeBuilder) builder).getMembers().iterator();
                    while (members.hasNext()) {
                        member = (AbstractFunction) members.next();
                        ctx.put(member.getName(), member);
                    }
                    // The structure name is rebound to the included definition as a TYPE_USER_INDEX atom
                    // each time an include entry is seen.
                    ctx.put(structName, new Atoms(structName, ((IncludeBuilder) builder).getStructClass(), Atoms.TYPE_USER_INDEX));

                } else {

                    // builder is kept across specs and created only while still null, so a plain
                    // field after an includej spec is declared on that IncludeBuilder.
                    if (builder == null) {
                        builder = new VariableRef(structName);
                    }

                    Object defaultValue = null;
                    // A one-element spec leaves the default null; a second element is evaluated
                    // through the interpreter rather than just read.
                    if (fieldSpec.size() > 1) {
                        defaultValue = interpreter.evalElement(fieldSpec.elementAt(1), ctx);
                    }
                    member = builder.declareVariable((String) ((ExprValue) fieldSpec.firstElement()).getValue(null, ctx), defaultValue);
                    ctx.put(member.getName(), member);
                }
            }
            return Atoms.NIL;
        } catch (ClassCastException e) {
            throw new InterpreterException(e.toString(), args);
        }
    }

    @Override
    public Object evaluate(Vector args, ScopedContext ctx) throws InterpreterException {
        // Runs with the shared LispInterpreter instance.
        return evaluate(LispInterpreter.getInstance(), args, ctx);
    }

    @Override
    public void checkArguments(Vector args) throws InterpreterException {
        // The name plus at least one field spec are required.
        if (args.size() < 2) {
            throw new InterpreterException("Missing function body for defstruct.", args);
        }
    }

}
