/*
 * Implements return for the Lisp interpreter by wrapping the value of the first argument, or NIL,
 * in the atom from Atoms.newReturn.
 */
package com.melrinia.util;

import java.util.Vector;

public class ReturnFunction extends AbstractFunction {

  @Override
  public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
      throws InterpreterException
  {
    try {
      Atoms value = Atoms.newReturn(Atoms.NIL);
      // Arguments after the first are ignored; checkArguments rejects an empty list, so the NIL
      // default applies only when evaluate is reached without that check.
      if(args.size() != 0) {
        value = Atoms.newReturn(interpreter.evalElement(args.elementAt(0), context));
      } 
      
      return value;
    } catch (ClassCastException cce) {
      throw new InterpreterException("Error toexpression.", args);
    }
  }

  @Override
  public void checkArguments(Vector args)
      throws InterpreterException
  {
    if (args.size() < 1 )
      throw new InterpreterException("Incorrect number of arguments to return.", args);
  }

}
