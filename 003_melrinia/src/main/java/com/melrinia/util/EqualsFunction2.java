/*
 * Implements eq for the interpreter. It evaluates the first argument, then each later one in turn,
 * and yields TRUE only when all of them equal the first under ExprValue.equals in the current
 * scope.
 */
package com.melrinia.util;

import java.util.Vector;

/**
 * function eq
 */

public class EqualsFunction2 extends AbstractFunction{
	public Object evaluate(LispInterpreter lisp, Vector args, ScopedContext env)throws InterpreterException{
		final ExprValue param1=(ExprValue)lisp.evalElement(args.elementAt(0),env);
		try{
			for(int i=1;i<args.size();i++){
				final ExprValue param2=(ExprValue) lisp.evalElement(args.elementAt(i),env);
				// Stops at the first mismatch, so later arguments are not evaluated.
				if(!param1.equals(param2,env)){
					return Atoms.FALSE;
				}
			}
		}
		catch(NullPointerException ex){
			System.out.println(args);
			throw new InterpreterException("Null param",args);
		}
		
		return Atoms.TRUE;
	}

	public void checkArguments(Vector args)throws InterpreterException{
		if(args.size()<2){
			throw new InterpreterException("Incorrect number of arguments to eq.",args);
		}
	}
}
