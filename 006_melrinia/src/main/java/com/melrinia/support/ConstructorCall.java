/*
 * Expression function that creates a Java object by reflection, choosing among the candidate
 * constructors it was given. evaluate evaluates the arguments and tries each constructor with the
 * same parameter count, in array order. Where the evaluator can convert a non-null argument to a
 * parameter's type, it does so. A candidate is accepted when every non-null argument's type fits
 * its parameter. The first accepted constructor is invoked and its result wrapped. An exception
 * thrown inside the constructor is rethrown as an InterpreterException carrying that exception.
 * Any other failure becomes an InterpreterException with an unknown-type message.
 */
package com.melrinia.support;

import com.melrinia.util.InterpreterException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

class ConstructorCall extends ExprFunction
{
  Constructor[] constructors;

  public ConstructorCall( String typeName, Constructor[] constructors )

  { this.constructors = constructors;
    // The name is built from the type name and interned, e.g. type Point gives make-Point.
    this.name = ("make-" + typeName).intern();
  }

  public Object evaluate( Evaluator e, Vector args, EvalContext context ) throws InterpreterException

  { try
    { Vector values = e.evaluateArguments( args, 0 );
      // Both arrays are sized from the unevaluated argument list, and fillArguments writes one
      // slot per evaluated value.
      Object[] ctorArgs = new Object[args.size()];
      Class[] ctorArgTypes = new Class[args.size()];
      fillArguments( values, ctorArgs, ctorArgTypes );
      Constructor ctor = null;
      for( int i = 0; i < constructors.length; i++)

      { if( constructors[i].getParameterTypes().length == ctorArgs.length)

        { boolean matches = true;
          fillArguments( values, ctorArgs, ctorArgTypes );
          Class[] argTypes = constructors[i].getParameterTypes();
          for( int k = 0; k < argTypes.length && matches; k++)

          { if (ctorArgs[k] != null )

            { if( e.isConvertible( argTypes[k] ) && e.canConvert( ctorArgs[k], argTypes[k] ))

              { ctorArgs[k] = e.convert( ctorArgs[k], argTypes[k]);
                // After a conversion, the recorded type is whatever getWrapperType returns for the
                // parameter, and the check below tests that type.
                ctorArgTypes[k] = e.getWrapperType( argTypes[k]);
              }
              // Conversions made while testing a constructor are reset before the next candidate
              // is tested.
              matches = matches && (argTypes[k].isAssignableFrom(ctorArgTypes[k])
                                    || argTypes[k].equals(ctorArgTypes[k]));
            }
          }
          if( matches)

          { ctor = constructors[i];
            break;
          }
        }
      }
      return Evaluator.wrap(ctor.newInstance( ctorArgs ));
    }
    catch( InvocationTargetException ite)

    { throw new InterpreterException( ite.getTargetException());
    }
    catch( Exception ex)

    { ex.printStackTrace();
      throw new InterpreterException( "Unknown type used for expression -->" + ex.getMessage(), args );
    }
  }

  /**
   * Copies each value into ctorArgs and its runtime class into ctorArgTypes, recording null as the
   * type of a null value.
   */
  private void fillArguments( Vector argList, Object[] ctorArgs, Class[] ctorArgTypes )

  { for( int i = 0; i < argList.size(); i++)

    { Object value = argList.elementAt(i);
      ctorArgs[i] = value;
      ctorArgTypes[i] = value != null ? value.getClass() : null;
    }
  }

  public void checkArguments( Vector a )
  {
  }
}
