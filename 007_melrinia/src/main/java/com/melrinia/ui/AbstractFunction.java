/*
 * Base for named functions that take an argument vector and an evaluation context. call() copies a
 * plain array into a Vector and passes it to invoke() with a null context. checkArgs() compares
 * the vector size with getArgCount(), and a count of -1 turns the check off.
 */
package com.melrinia.ui;

import java.util.Vector;

public abstract class AbstractFunction implements NamedFunction {
  private String functionName = null;
  
  public AbstractFunction( String name )
  {
    functionName = name;
  }  
  
  protected abstract Object invoke( Vector args,EvalContext context ) throws FunctionException ;

  public Object call(Object[] values) throws FunctionException
  {
    // A null values array gives a null args vector, not an empty one, so invoke() must accept
    // null.
    Vector args = null;
    if( values!=null ) {
      args = new Vector();
      for(int i=0; i<values.length; i++)
        args.add(values[i]);
    }
    return invoke(args, null);
  }
  // -1 means any number of arguments
  public int getArgCount()
  {
    return -1;
  }
  
  public void checkArgs( Vector args ) throws FunctionException
  {
    int expected = getArgCount();

    if( expected == -1 )
      return;

    if( expected != args.size()  )
      throw new FunctionException( "Wrong number of args (" + args.size()
                                    + ") passed to: "       + getName2()   
                                    + " (" + expected + ")");  
  }
    
  public String getName2()
  {
    return functionName;
  }

  public String toString()
  {
    return "[fn: "+functionName+"]";
  }


}
