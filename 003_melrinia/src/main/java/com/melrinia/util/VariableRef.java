/*
 * Stores named variables through add with the type "Object", and hands out VariableFunction
 * objects named from getType() plus "-" plus the name; the constructor sets type to the name it is
 * given.
 */
package com.melrinia.util;

import com.melrinia.document.ObjectContent;

import java.util.Vector;

/**
 * Object content that holds variables for expression evaluation.
 */
public class VariableRef extends ObjectContent
{

   public VariableRef(String name)
   {
      this.type = name;
   }

   public AbstractFunction declareVariable(String aName, Object aValue)
   {
      this.add(aName, aValue, "Object");
      // The variable is stored before the function is built, and the function carries both the
      // combined name and the bare variable name.
      return new VariableFunction(this.getType() + "-" + aName, aName);
   }

   public Vector createArgs() throws InterpreterException
   {
      Vector vector = new Vector();
      // The argument list holds only this object, wrapped as a Java-object atom.
      vector.addElement(Atoms.newJavaObject(this));
      return vector;
   }

   public ExprValue findFunction(String functionName) throws InterpreterException
   {
      // No lookup is done: a new function is returned whether or not the variable was declared.
      return new VariableFunction(getType() + "-" + functionName, functionName);
   }

}
