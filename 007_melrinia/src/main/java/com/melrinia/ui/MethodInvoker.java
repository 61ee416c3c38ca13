/*
 * Calls named script functions, routing each call to ScriptModules when a module of the given name
 * exists and otherwise to the LispInterpreter function in the matching interpreter module. An
 * instance fixes one qualified name; the static methods take the name per call. Every failure is
 * wrapped in PrintException.
 */
package com.melrinia.ui;

import com.melrinia.util.LispInterpreter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MethodInvoker
{
  private String methodName = null;
  private String className = null;

  public MethodInvoker(String methodName)
  {
    if (methodName == null)
      throw new IllegalArgumentException("Function name can't be null");

    if (methodName.length() == 0)
      throw new IllegalArgumentException("Function name can't be empty");

    // Splits at the last dot: "lib.util.sum" gives class "lib.util" and method "sum"; without a
    // dot the class stays null.
    int objDot = methodName.lastIndexOf(".");

    if (objDot != -1)
    {
      this.className = methodName.substring(0, objDot);
      methodName = methodName.substring(objDot + 1);
    }

    this.methodName = methodName;
  }

  public static InputStream openResource(String resourceName)
    throws IOException
  {
    // Resources are looked up under a fixed absolute package path; getResourceAsStream yields null
    // when the resource is absent.
    String name = "/com/melrinia/harver/core/" + resourceName;
    return MethodInvoker.class.getResourceAsStream(name);
  }

  public Object invoke(Object[] params)
    throws PrintException
  {
    java.util.Vector arglist = new java.util.Vector();

    // Null params give an empty argument list; otherwise each element is copied into the Vector in
    // order.
    if (params != null)
    {
      for (int i = 0; i < params.length; i++)
        arglist.addElement(params[i]);
    }

    return invoke(arglist);
  }

  public Object invoke(java.util.Vector arglist)
    throws PrintException
  {
    // A null list is treated as a call with no arguments.
    if (arglist == null)
      arglist = new java.util.Vector();

    Object result = null;

    try
    {
      if (ScriptModules.hasModule(className))
        result = ScriptModules.callModuleFunction(className, methodName, arglist.toArray());
      else
        result = LispInterpreter.getInstance().callFunction(methodName, arglist, LispInterpreter.getInstance().getModule(className));
    }
    catch (Throwable ex)
    {
      // Any Throwable, errors included, is printed and rethrown wrapped in PrintException.
      ex.printStackTrace();
      throw new PrintException( ex);
    }
    return result;
  }
  public static Object getStatic(String name) throws PrintException{
      Object result=null;
      try{
        // The name is evaluated as an interpreter expression instead of being called as a
        // function.
        result=LispInterpreter.getInstance().evalString(name,null);
      }catch(Throwable ex)
      {
         throw new PrintException( ex);
      }
      return result;
  }
  public static Object invokeStatic(String classString, java.util.Vector arglist) throws PrintException {
      return invokeStatic(classString,arglist==null? null : arglist.toArray());
  }
  public static Object invokeStatic(String classString, Object[] params) throws PrintException {
      String className = null;
      ContextHandle.getInstance();
      // Unlike the constructor this splits at the first dot: "lib.util.sum" gives module "lib" and
      // function "util.sum".
      int objDot = classString.indexOf(".");
      if (objDot != -1) {
        className = classString.substring(0, objDot);
        classString = classString.substring(objDot + 1);
      }

      Object result=null;
      if(params==null)
         params=new Object[0];

        try
        {
          if (ScriptModules.hasModule(className))
            result = ScriptModules.callModuleFunction(className, classString, params);
          else{
            Vector args=new Vector();
            for (int i = 0; i < params.length; i++)
              args.addElement(params[i]);
            result = LispInterpreter.getInstance().callFunction(classString, args, LispInterpreter.getInstance().getModule(className));
          }
        }
        catch (Throwable ex)
        {
          System.out.println("err invoke "+classString+"-->"+ex.getMessage());
          throw new PrintException( ex);
        }
        return result;
  }
  public String getMethodName()
  {
     return this.methodName;
  }
}
