package com.melrinia.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

class ConstructorFunction extends AbstractFunction {
    Constructor[] constructors;

    public ConstructorFunction(String name, Constructor[] constructors) {
        this.constructors = constructors;
        // The name gets a make- prefix and is interned, so equal names share one String instance.
        this.name = ("make-" + name).intern();
    }

    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext cntx) throws InterpreterException {
        try {
            Vector VB = interpreter.resolveVector(args, 0);
            Object[] objs = new Object[args.size()];
            Class[] types = new Class[args.size()];
            copyArgs(VB, objs, types);
            // The first constructor with the same arity whose parameters accept every non-null
            // argument wins. A null argument matches any parameter type.
            Constructor constructor = null;
            for (int i = 0; i < constructors.length; i++) {
                if (constructors[i].getParameterTypes().length == objs.length) {
                    // only check the constructors that
                    // have the correct number of arguments
                    boolean match = true;
                    copyArgs(VB, objs, types);
                    Class[] constParamTypes = constructors[i].getParameterTypes();
                    for (int j = 0; j < constParamTypes.length && match; j++) {
                        Object o = objs[j];
                        if (null != o) {
                            if (interpreter.isPrimitive(constParamTypes[j])) {
                                // if it is a primitive, match regardless
                                // of the type, we may just have to coerce
                                // the value (as in BigDecimal to Double)
                                if (interpreter.matchesPrimitive(o, constParamTypes[j])) {
                                    // Coercion replaces the argument and its type in place; the
                                    // originals are restored before each later candidate is checked.
                                    objs[j] = interpreter.coerceToPrimitive(o,
                                            constParamTypes[j]);
                                    types[j] = interpreter.primitiveClass(constParamTypes[j]);
                                }
                            }
                            // If its not an exact assignment, then this is not
                            // the right constructor.
                            match &= (constParamTypes[j].isAssignableFrom(types[j]) || constParamTypes[j].equals(types[j]));
                        }
                    }
                    if (match) {
                        constructor = constructors[i];
                        break;
                    }
                }
            }
            // If no constructor matched, constructor is still null here and the call ends in the
            // general handler below.
            return LispInterpreter.toSexp(constructor.newInstance(objs));
        } catch (InvocationTargetException ite) {
            // Passes on the exception thrown by the constructor itself rather than the reflection
            // wrapper.
            throw new InterpreterException(ite.getTargetException());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new InterpreterException("Unknown type used for expression -->" + e.getMessage(), args);
        }
    }


    private void copyArgs(Vector VB, Object[] objs, Class[] types) {
        for (int i = 0; i < VB.size(); i++) {
            Object o = VB.elementAt(i);
            objs[i] = o;
            // A null argument has no class, so its type stays null and it is skipped during
            // matching.
            types[i] = (null != o) ? o.getClass() : null;
        }
    }

    @Override
    public void checkArguments(Vector args) {
        // arguments are checked when a matching constructor is looked up
    }
}
