/*
 * Exposes all same-named methods of a Java class as one callable function. The constructor keeps
 * the methods whose name matches and makes them accessible. invoke picks an overload through
 * ValueConverter, converts the arguments and the result, and turns reflection errors into
 * FunctionException.
 */
package com.melrinia.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

final class MethodAccessor
  extends AbstractFunction {
  private Method[] methods;
  private Class targetClass;

  public MethodAccessor(String name, String methodName, Class target_class, Method[] methods) throws FunctionException {
    super(name);
    try {
      // Overloads are gathered in the order of the given array.
      Vector methodObjList = new Vector();
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(methodName))
          methodObjList.addElement(methods[i]);
      }
      this.methods = new Method[methodObjList.size()];
      methodObjList.copyInto(this.methods);
      for (int i = 0; i < this.methods.length; i++) {
        this.methods[i].setAccessible(true);
      }
      this.targetClass = target_class;
    } catch (Exception e) {
      throw new FunctionException("Error create accessor", e);
    }
  }

  public Object invoke(Vector params, EvalContext context) throws FunctionException {
    Method method = null;
    try {
      // A first parameter that is an instance of the target class is tried as the receiver of an
      // instance call.
      if ((params.size() != 0) && (this.targetClass.isInstance(params.elementAt(0)))) {
        Object self = params.elementAt(0);
        Object[] args = ContextHandle.asList(params).toArray();
        method = ValueConverter.findMethod(args, this.methods);
        if (method != null) {
          if (self == null) {
            throw new FunctionException("Try call java method [" + this.methods[0] + "] of null object, params: " + params);
          }
          Object[] convertedArgs = ValueConverter.convertArgs(args, method.getParameterTypes());
          Object result = method.invoke(self, convertedArgs);
          return ValueConverter.convertResult(result);
        }
      }
      // Reached when there is no receiver or no overload fits it. Every parameter, including any
      // leading object, then becomes an argument.
      Object[] args = params.toArray();
      method = ValueConverter.findMethod(args, this.methods);
      if (method == null) {
        throw new FunctionException("[DI] method [" + this.methods[0] + "] not found, params: " + params);
      }
      Object[] convertedArgs = ValueConverter.convertArgs(args, method.getParameterTypes());

      // Reflection ignores the target for static methods, so the declaring class passed here
      // matters only for such calls.
      Object result = method.invoke(method.getDeclaringClass(), convertedArgs);
      return ValueConverter.convertResult(result);
    } catch (ClassCastException ce) {
      throw new FunctionException("Unknown type used for expression.", ce);
    } catch (IllegalAccessException ie) {
      throw new FunctionException("Illegal access to method" + method.getName(), ie);
    } catch (IllegalArgumentException iae) {
      throw new FunctionException("Illegal arguments for method to " + method.getName(), iae);
    } catch (InvocationTargetException ite) {
      // Unwrapping passes the invoked method's own exception and message to the caller instead of
      // the reflection wrapper.
      Throwable exception = ite.getTargetException();
      throw new FunctionException(exception.getMessage(), exception);
    }
  }

  /**
   * -1 stands in place of a fixed count, as the kept overloads may take different numbers of
   * arguments.
   */
  public int getArgCount() {
    return -1;
  }
}
