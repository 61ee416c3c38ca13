/*
 * Implements a try/catch form for the Lisp interpreter. The first parameter is the body, followed
 * by pairs of an exception type name and a handler. When the body throws, the cause inside an
 * InterpreterException is unwrapped. The first matching type stores the throwable in the context
 * as EXCEPTION and evaluates its handler. If no type matches, the error is rethrown as an
 * InterpreterException.
 */
package com.melrinia.util;

import java.util.Vector;

public class TryCatchFunction extends AbstractFunction {
    @Override
    public Object evaluate( LispInterpreter interpreter, Vector params, ScopedContext context ) throws InterpreterException {
        Object returnValue = null;
        try {
            // Throwable is caught, so Errors also reach the type matching.
            returnValue = interpreter.evalElement( params.elementAt( 0 ), context );
        } catch (Throwable e) {
            int paramsCount = params.size();
            Throwable throwable = e;
            if (e instanceof InterpreterException) {
                InterpreterException interpreterException = (InterpreterException) e;
                if (interpreterException.cause != null) {
                    throwable = interpreterException.cause;
                }
            }
            for (int i = 1; i < paramsCount; i += 2) {
                String errType;
                try {
                    // Each type parameter must evaluate to an ExprValue that resolves to a String.
                    // Otherwise "invalid param" replaces the original error.
                    errType = (String) ((ExprValue) interpreter.evalElement( params.elementAt( i ), context )).resolveValue( null, context );
                } catch (ClassCastException ce) {
                    throw new RuntimeException( "invalid param" );
                }
                Class exceptClass = null;
                try {
                    exceptClass = Class.forName( errType );
                } catch (ClassNotFoundException ce1) {
                    // no full class name, but short - means java.lang
                    try {
                        // A short name such as "ArithmeticException" resolves to
                        // java.lang.ArithmeticException. A name found in neither form matches
                        // nothing unless it is empty.
                        exceptClass = Class.forName( "java.lang." + errType );
                    } catch (ClassNotFoundException ce2) { /* never mind */ }
                }
                // An empty type name matches any throwable.
                if (errType.equals( "" ) || exceptClass != null && exceptClass.isAssignableFrom( throwable.getClass() )) {
                    context.put( "EXCEPTION", throwable );
                    // A trailing type name with no handler after it catches the error and returns
                    // null.
                    if (i == paramsCount - 1) {
                        // case when no handler is present
                        returnValue = null;
                    } else {
                        returnValue = interpreter.evalElement( params.elementAt( i + 1 ), context );
                    }
                    return returnValue;
                }
            }
            if (e instanceof InterpreterException) {
                throw (InterpreterException) e;
            } else {
                throw new InterpreterException( e );
            }
        }
        return returnValue;
    }

    @Override
    public void checkArguments( Vector list ) throws InterpreterException {
        // At least two elements are required, the body and one type name.
        if (list.size() < 2) {
            throw new InterpreterException( "Incorrect number of arguments to add.", list );
        }
    }

    @Override
    public Object evaluate( Vector params, ScopedContext context ) throws InterpreterException {
        return evaluate( LispInterpreter.getInstance(), params, context );
    }
}
