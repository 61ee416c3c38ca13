/*
 * Implements the conditional for the Lisp interpreter. The first argument must resolve to a
 * Boolean; if it is true the second argument is evaluated, otherwise the optional third is
 * evaluated, or NIL is returned.
 */
package com.melrinia.util;

import java.util.Vector;

public class IfFunction extends AbstractFunction {

  @Override
  public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
      throws InterpreterException
  {
    try {
      ExprValue rVal = (ExprValue) interpreter.evalElement(args.firstElement(), context);
      Object value;
      // Only the chosen branch is evaluated; a non-Boolean condition raises a ClassCastException,
      // which is reported as an InterpreterException.
      if ( ((Boolean) rVal.resolveValue(null, context)).booleanValue() )
        value = interpreter.evalElement(args.elementAt(1), context);
      else
      if (args.size() == 3)
        value = interpreter.evalElement(args.elementAt(2), context);
      else
        return Atoms.NIL;
      
      return value;
    } catch (ClassCastException cce) {
      throw new InterpreterException("Non-boolean type used for conditional expression.", args);
    }
  }

  @Override
  public Object evaluate(Vector args, ScopedContext context)
      throws InterpreterException
  {
    return evaluate(LispInterpreter.getInstance(), args, context);
  }

  @Override
  public void checkArguments(Vector args)
      throws InterpreterException
  {
    // Accepts two arguments (if without else) or three (if with else).
    if (args.size() != 2 && args.size() != 3)
      throw new InterpreterException("Incorrect number of arguments to if.", args);
  }

}
