/*
 * Expression function that binds a hot key from exactly four arguments: a target component, key
 * strings, scope strings and an action value. It builds a HotKeyAction, binds it to the component
 * through Registry, registers it for the scopes in KeyBindings and returns it as an EvalResult.
 * Any other argument count yields the null result.
 */
package com.melrinia.support;

import com.melrinia.util.InterpreterException;

import java.awt.Component;
import java.util.Vector;

public class HotKeyHandler extends ExprFunction
{
  public Object evaluate( Evaluator e, Vector args, EvalContext context) throws InterpreterException
  { if( args.size() != 4)
    { return EvalResult.NULL_VALUE;
    }

    // Failed casts, such as a binder that is not a Component, become an InterpreterException.
    try

    { Object binder = getArgument( args, context, 0);
      if( binder == null)
      { return EvalResult.NULL_VALUE;
      }

      String[] keys = getStringArray( args, context, 1);
      String[] scopes = getStringArray( args, context, 2);

      Object action = e.evaluateValue( args.elementAt( 3), context);
      String[] argNames = new String[] { "hot-key"};
      HotKeyAction ha = new HotKeyAction( argNames, keys, context, action);
      Registry.instance().bindHotKey(( Component) binder, ha);
      KeyBindings.instance().register( ha, scopes);
      return EvalResult.of( ha);
    }
    catch( ClassCastException | ArrayStoreException cce)
    { cce.printStackTrace();
      throw new InterpreterException( "Class cast exception " + cce.getMessage(), args);
    }
  }

  /**
   * Evaluates the argument and resolves the resulting ValueChain to its final value.
   */
  private static Object getArgument( Vector args, EvalContext context, int index) throws InterpreterException
  { return(( ValueChain) Evaluator.instance().evaluateValue( args.elementAt( index), context)).resolveFinal( null, context);
  }

  private static String[] getStringArray( Vector args, EvalContext context, int index) throws InterpreterException

  { Vector v = ( Vector) getArgument( args, context, index);
    v = Evaluator.instance().expandVector( v, context);
    String[] result = new String[v.size()];
    v.copyInto( result);
    return result;
  }

  public void checkArguments( Vector args)
  { if( args.size() != 4)
    { System.err.println( "Incorrect number of arguments to handleHotKey:" + args.size());
    }
  }
}
