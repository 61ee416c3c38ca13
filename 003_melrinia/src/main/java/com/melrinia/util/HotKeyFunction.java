package com.melrinia.util;

import java.awt.Component;
import java.util.Vector;

/**
 * <code>HotKeyFunction</code> realizes the LISP function that binds 
 * hot keys to a component
 */
public class HotKeyFunction extends AbstractFunction {
    /**
     * Constructor
     *
     */
    public HotKeyFunction() {
        super();
    }

    /** 
     * This method is called by the interpreter 
     * and performs the following tasks: <br>
     * 1. evaluates the component argument<br>
     * 2. evaluates the key strokes and the ids as string arrays<br>
     * 3. evaluates the body<br>
     * 4. binds the body to the component for the key strokes<br>
     * 5. registers the binding under the ids
     * @param interpreter    interpreter that is used to evaluate arguments
     * @param arguments    vector that contains the arguments of the function call
     * @param context    current context of execution
     * @return <code>Atoms.NIL</code> if the argument count is wrong or the component is null,
     *         otherwise the created binding
     * @throws InterpreterException if a class cast happened during the arguments evaluation
     * 
     */
    @Override
    public Object evaluate(
        LispInterpreter interpreter,
        Vector arguments,
        ScopedContext context)
        throws InterpreterException {
        // arguments are: component, key strokes, ids, body
        if (arguments.size() != 4)
            return Atoms.NIL;

        // A ClassCastException from any step below, such as a non-Vector key list or a component
        // that is not an AWT Component, is rethrown as InterpreterException.
        try {
	        Object component = evaluateArgument(arguments, context, 0);
	        // A null component yields NIL without evaluating the key strokes, ids or body, so
	        // their side effects do not happen.
	        if (component != null) {
	        	String [] keyStrokes = evaluateStringArray(arguments, context, 1);
	        	String [] ids = evaluateStringArray(arguments, context, 2);
	            // The body is evaluated once now; the resulting value is what the binding keeps.
	            Object body = interpreter.evalElement(arguments.elementAt(3), context);
	            // The single event name "hot-key" marks this binding as a keyboard binding for the
	            // manager.
	            EventBinding binding = new EventBinding(new String [] {"hot-key"}, keyStrokes, context, body) ;
	            // The binding is attached to the component before it is registered under the ids,
	            // so a failure in binding leaves nothing registered.
	            HotkeyManager.getInstance().bindActions((Component) component, binding);
	            HotKeyContainer.getInstance().register(binding, ids);
	            return Atoms.newJavaObject(binding);
	        }
	        
        } catch (ClassCastException | ArrayStoreException cex) {
        	cex.printStackTrace();
        	throw new InterpreterException("Class cast exception "+cex.getMessage(), arguments);
        }
        
        return Atoms.NIL;
    }

    private static Object evaluateArgument(
        Vector arguments,
        ScopedContext context,
        int index) throws InterpreterException {
        ExprValue value =
            (ExprValue) LispInterpreter.getInstance().evalElement(
                arguments.elementAt(index),
                context);
        // The interpreter result must be an ExprValue, otherwise the cast throws
        // ClassCastException, which execute converts.
        return value.resolveValue(null, context);
    }
    
    private static String [] evaluateStringArray(
            Vector arguments,
            ScopedContext context,
            int index) throws InterpreterException {
        Vector stack = (Vector)evaluateArgument(arguments, context, index);
        // Each element of the list is evaluated in turn, and the results are copied into a String
        // array. A non-String result raises ArrayStoreException, which evaluate reports too.
        stack = LispInterpreter.getInstance().evalAll(stack, context);
        String [] result = new String[stack.size()];
        stack.copyInto(result);
        return result;
    }

    /**
     * Checks the argument count
     * @param arguments the vector contains all the function arguments
     */
    @Override
    public void checkArguments(Vector arguments) {
        // Only reports a bad count; execute still runs and returns NIL.
        if(arguments.size() != 4) {
            System.err.println("Incorrect number of arguments to handleHotKey:"
                + arguments.size());
        }
    }
}
