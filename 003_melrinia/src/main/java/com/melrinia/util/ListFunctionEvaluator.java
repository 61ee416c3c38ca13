package com.melrinia.util;

import java.util.Vector;

/**
 * Evaluator for the handleEvent form: resolves key sequence and parameter lists, evaluates the
 * action, and registers the binding with HotkeyManager.
 */
public class ListFunctionEvaluator extends AbstractFunction {

    /**
     * Resolves the sequence and parameter lists and registers an event binding for them.
     *
     * @param interp     Interpreter
     * @param parameters Parameters
     * @param put        Scoped context
     * @return wrapped event binding
     * @throws InterpreterException Interpreter exception
     */
    @Override
    public Object evaluate ( LispInterpreter interp, Vector parameters, ScopedContext put) throws InterpreterException {

        try {
            /**
             * Create the sequence list and resolve the values held therein.
             */
            Vector aSequenceList = (Vector)((ExprValue)interp.evalElement( parameters.elementAt( 0 ),
                    put ) ).resolveValue( null, put );
            /**
             * Create the parameterSequence list and resolve the values held in this instance.
             */
            Vector aParameterList = (Vector)((ExprValue) interp.evalElement( parameters.elementAt( 1 ),
                    put ) ).resolveValue( null, put );
            
        	// The third argument is evaluated once here, and its result is stored in the binding.
        	Object result = interp.evalElement( parameters.elementAt( 2 ), put );
        	
            /**
             * Resolve the values held in the sequence list.
             */
            Vector aList = new Vector();
            String[] parameterArray;

            for (int i = 0; i < aSequenceList.size(); i++) {
            	
                // List items may be unresolved expressions; plain values are copied as is.
                if (aSequenceList.elementAt(i) instanceof ExprValue) {
                    aList.addElement( ((ExprValue) aSequenceList.elementAt( i ) ).resolveValue(
                            null, put ) );
                }
                else {
                    aList.addElement( aSequenceList.elementAt( i ) );
                }
            } // end for.

            String[] sequenceArray = new String[aSequenceList.size()];
            // copyInto requires every resolved element to be a String, otherwise an
            // ArrayStoreException is thrown, which is reported as an interpreter error.
            aList.copyInto( sequenceArray );

            /**
             * Resolve the values held in the parameter list.
             */
            Vector aList2 = new Vector();
            parameterArray = new String[aParameterList.size()];


            for (int i = 0; i < aParameterList.size(); i++) {
                if (aParameterList.elementAt(i) instanceof ExprValue ) {
                    ExprValue value = (ExprValue) aParameterList.elementAt(i);

                    // Elements aliased LIST are evaluated again before resolving, so nested lists
                    // yield values rather than expressions.
                    if (value.getAlias().equals("LIST")) {
                        value = (ExprValue) interp.evalElement(value, put);
                    }

                    aList2.addElement(value.resolveValue(null, put));
                }
                else {
                    aList2.addElement( aParameterList.elementAt( i ) );
                }
            } // end for.

            /**
             * Put the contents of the aList2 vector into the parameterArray
             */
            aList2.copyInto( parameterArray );

			EventBinding binding = new EventBinding(sequenceArray,
					parameterArray, put, result);
            // Registration is a side effect of evaluation; evaluating the form twice registers two
            // bindings.
            HotkeyManager.getInstance().addAction(binding);

            return Atoms.newJavaObject(binding);
        }
        catch ( ClassCastException e ) {

            // Cast failures on unexpected argument shapes become interpreter errors carrying the
            // argument vector.
            throw new InterpreterException( "Class cast exception " + e.getMessage(), parameters );

        }
        catch ( ArrayStoreException e ) {

            throw new InterpreterException( "Array store exception " + e.getMessage(), parameters );

        }
    }

    @Override
    public void checkArguments( Vector params ) throws InterpreterException {

        // Exactly three arguments: sequence list, parameter list, action.
        if ( params.size() != 3 ) {
            throw new InterpreterException( "Incorrect number of arguments to handleEvent.", params );
        }
    }
}
// end Class.
