/*
 * Runs a do-style loop over interpreter expressions. The first argument is a list of variable
 * specs, the second a list that starts with the test, and an optional third argument is the body.
 * Variables with an init expression are bound in order, and then for as long as the test is true
 * the body runs and each step expression rebinds its variable. Step bindings run in sequence, so a
 * later step sees the variables already updated in that pass. The result is the last body value,
 * or NIL when the loop never runs or has no body.
 */
package com.melrinia.util;

import java.util.Vector;

public class DoFunction extends AbstractFunction
{
  @Override
  public Object evaluate(LispInterpreter interp, Vector args, ScopedContext context) throws InterpreterException
  {
    ItemLinks tmp;
    Vector linkedValues = new Vector();
    Vector linkSpecs = (Vector)((ExprValue)args.firstElement()).getValue(null, context);

    for(int i=0; i<linkSpecs.size(); i++)
    {
      Vector currentSpec = (Vector)((ExprValue)linkSpecs.elementAt(i)).getValue(null, context);

      // A spec of size 1 is a name only and size 2 is name and step. Size 3 is name, init and
      // step, and any larger size is treated as a name only.
      if(currentSpec.size()<1)
        throw new InterpreterException( "Need at least 1 arg to define counter", currentSpec );

      tmp = new ItemLinks();
      tmp.first = (ExprValue)currentSpec.firstElement();

      if(currentSpec.size()==2)
        tmp.third = (ExprValue)currentSpec.elementAt(1);

      if(currentSpec.size()==3)
      {
        tmp.third = (ExprValue)currentSpec.elementAt(2);
        tmp.second = (ExprValue)currentSpec.elementAt(1);
      }

      linkedValues.addElement( tmp );
    }

    Vector stmnts = (Vector)((ExprValue)args.elementAt(1)).getValue(null, context);

    if(stmnts.size()<1)
      throw new InterpreterException( "Need at least 1 arg to define logical value", stmnts );

    ExprValue testVal = (ExprValue)stmnts.elementAt(0);
    Vector subStmnts = new Vector();
    // Statements after the test are collected into subStmnts.
    for(int i=1; i<stmnts.size(); i++)
      subStmnts.addElement( stmnts.elementAt(i) );

    Object result = null;
    ExprValue cmd = null;

    if(args.size() > 2)
      cmd = (ExprValue)args.elementAt(2);

    try
    {
      for(int i=0; i<linkedValues.size(); i++)
      {
        tmp = (ItemLinks)linkedValues.elementAt(i);

        if(tmp.second != null )
        {
          ExprValue tempExpr = (ExprValue)interp.evalElement(tmp.second, context);
          context.put( (String)tmp.first.getValue(null, context),  tempExpr);
        }
      }

      ExprValue tempExpr = (ExprValue)interp.evalElement(testVal, context);
      Boolean condition = (Boolean)tempExpr.getValue(null, context);

      result = Atoms.NIL;

      // The test must produce a Boolean. Any ClassCastException in this block is reported as a
      // non-boolean condition.
      while(condition.booleanValue())
      {
        if(cmd!=null)
          result = interp.evalElement(cmd, context);

        for(int i=0; i<linkedValues.size(); i++)
        {
          tmp = (ItemLinks)linkedValues.elementAt(i);

          if(tmp.third == null)
            continue;

          tempExpr = (ExprValue)interp.evalElement(tmp.third, context);
          context.put( (String)tmp.first.getValue(null, context), tempExpr);
        }

        tempExpr = (ExprValue)interp.evalElement(testVal, context);
        condition = (Boolean)tempExpr.getValue(null, context);
      }

      return result;
    }
    catch( ClassCastException e )
    {
      throw new InterpreterException( "Non-boolean type used for conditional expression.", args );
    }
  }

  @Override
  public Object evaluate(Vector e, ScopedContext context) throws InterpreterException
  {
    return evaluate(LispInterpreter.getInstance(), e, context);
  }

  @Override
  public void checkArguments(Vector e) throws InterpreterException
  {
    // Needs at least the spec list and the test list.
    if(e.size()<2)
      throw new InterpreterException( "Incorrect number of arguments to do.", e );
  }
}
