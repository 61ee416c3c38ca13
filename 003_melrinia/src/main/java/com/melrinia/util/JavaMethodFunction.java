/*
 * Exposes every overload of one Java method name as an interpreter function. The constructor keeps
 * only the methods whose name matches. evaluate turns the invocation result into an s-expression.
 * invokeMethod first tries to use the evaluated first parameter as the receiver of an instance
 * call. If that parameter is not a targetClass instance, or no overload fits, it retries with all
 * parameters as arguments. It then invokes through Method.invoke with the declaring Class as
 * receiver, which Method.invoke ignores for static methods.
 */
package com.melrinia.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class JavaMethodFunction extends AbstractFunction {

    /**
     * Overloads are kept in the order of the array passed in. The first one whose types fit wins,
     * so this order decides between overloads that accept the same arguments.
     */
    Method[] methods;

    Class targetClass;

    /**
     * The name is stored in the inherited field. Any exception while filtering, such as a null
     * array, is rethrown as InterpreterException.
     */
    public JavaMethodFunction(String name, String methodName, Class clazz, Method[] meth)
            throws InterpreterException {
        try {
            Vector v = new Vector();
            for (int i = 0; i < meth.length; i++)
                if (meth[i].getName().equals(methodName))
                    v.addElement(meth[i]);
            methods = new Method[v.size()];
            v.copyInto(methods);
            this.name = name;
            this.targetClass = clazz;
        } catch (Exception e) {
            throw new InterpreterException("Error create accessoor", null);
        }
    }

    @Override
    public Object evaluate(LispInterpreter interpreter, Vector params, ScopedContext ctxt)
            throws InterpreterException {

        return LispInterpreter.toSexp(invokeMethod(params, ctxt));
    }

    private Object invokeMethod(Vector params, ScopedContext ctxt) throws InterpreterException {
        Method m = null;

        try {
            int length = params.size();

            LispInterpreter interpreter = LispInterpreter.getInstance();

            Object first = null;
            if (params.size() != 0) {
                // first parameter may be the target object of an instance method
                Object o = interpreter.evalNode((ExprValue) params.elementAt(0));
                // first holds the evaluated value, with a Vector resolved from index 0. The
                // fallback pass reuses it so the first expression is not evaluated twice.
                first = o instanceof Vector ? interpreter.resolveVector((Vector) o, 0) : o;
                if (targetClass.isInstance(o)) {
                    // Only the parameters after the receiver are arguments. Example: a receiver
                    // plus two expressions gives argCount 2, so only two-parameter overloads are
                    // tried.
                    Vector p = interpreter.resolveVector(params, 1);
                    int argCount = p.size();
                    Object[] args = new Object[argCount];
                    Class[] argsType = new Class[argCount];

                    fillArgs(p, args, argsType);

                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getParameterTypes().length == argCount) {
                            boolean matches = true;
                            // Refilling is needed for each candidate because primitive coercion
                            // below overwrites args and argsType. Without it, the next overload
                            // would be tested against values already coerced for the previous one.
                            fillArgs(p, args, argsType);
                            Class[] paramTypes = methods[i].getParameterTypes();
                            for (int j = 0; j < paramTypes.length && matches; j++) {
                                Object arg = args[j];
                                // null value can't be a primitive
                                if (arg != null) {

                                    // mapping for primitives
                                    if (interpreter.isPrimitive(paramTypes[j])
                                            && interpreter.matchesPrimitive(arg, paramTypes[j])) {
                                        args[j] = interpreter.coerceToPrimitive(arg, paramTypes[j]);
                                        argsType[j] = interpreter.primitiveClass(paramTypes[j]);
                                    }

                                    matches = matches && (paramTypes[j].isAssignableFrom(argsType[j])
                                            || paramTypes[j].equals(argsType[j]));
                                }
                            }

                            if (matches) {
                                m = methods[i];
                                break;
                            }
                        }
                    }

                    if (m != null) {
                        if (o == null) {
                            System.out.println("[WARNING] - try call java-function of null object :" + params);
                        }
                        return m.invoke(o, args);
                    }
                }
            }

            // In this fallback pass, length counts every parameter, including the first.
            Object[] args = new Object[length];
            Class[] argsType = new Class[length];

            // Parameters are resolved from index 1 and the value evaluated earlier is put back at
            // the front. With no parameters, resolution starts at 0 and yields an empty vector.
            Vector all = interpreter.resolveVector(params, length != 0 ? 1 : 0);
            if (length != 0) {
                all.insertElementAt(first, 0);
            }
            fillArgs(all, args, argsType);

            for (int i = 0; i < methods.length; i++) {
                // Arity here is compared with the full parameter count, unlike the receiver pass.
                if (methods[i].getParameterTypes().length == params.size()) {
                    boolean matches = true;
                    fillArgs(all, args, argsType);
                    Class[] paramTypes = methods[i].getParameterTypes();
                    for (int j = 0; j < paramTypes.length && matches; j++) {
                        // null value can't be a primitive
                        if (args[j] != null) {
                            // mapping for primitives
                            if (interpreter.isPrimitive(paramTypes[j])
                                    && interpreter.matchesPrimitive(args[j], paramTypes[j])) {
                                args[j] = interpreter.coerceToPrimitive(args[j], paramTypes[j]);
                                argsType[j] = interpreter.primitiveClass(paramTypes[j]);
                            }

                            matches = matches && (paramTypes[j].isAssignableFrom(argsType[j])
                                    || paramTypes[j].equals(argsType[j]));
                        }
                    }
                    if (matches) {
                        m = methods[i];
                        break;
                    }
                }
            }
            if (m == null) {
                // The message names the first overload only, whatever arguments were tried.
                throw new InterpreterException("[DI] method [" + methods[0] + "] not found", params);
            }

            return m.invoke(m.getDeclaringClass(), args);
        } catch (ClassCastException x) {
            throw
                    new InterpreterException("Unknown type used for expression.", params);
        } catch (IllegalAccessException e) {
            throw
                    new InterpreterException("Illegal access to method" + m.getName()
                            + ". Error :" + e.getMessage(), params);
        } catch (IllegalArgumentException e) {
            throw
                    new InterpreterException("Illegal arguments for method to " + m.getName()
                            + ". Error :" + e.getMessage(), params);
        } catch (InvocationTargetException e) {
            // The exception thrown inside the invoked method is unwrapped and passed on.
            throw new InterpreterException(e.getTargetException());
        }
    }

    /**
     * Copies each value and its runtime class into the arrays; a null value gets a null type. Both
     * arrays must be at least as long as the vector.
     */
    private void fillArgs(Vector args, Object[] aargs, Class[] aargsType) {
        Object value = null;

        for (int i = 0; i < args.size(); i++) {
            value = args.elementAt(i);
            aargs[i] = value;
            aargsType[i] = (value != null) ? value.getClass() : null;
        }
    }

    /**
     * No arity check is made up front; a mismatch shows up when no overload matches.
     */
    @Override
    public void checkArguments(Vector params) {
    }
}
