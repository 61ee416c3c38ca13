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
      this.name = name;
   }

   public AbstractFunction declareVariable(String aName, Object aValue)
   {
      // The variable is stored with the declared type "Object" regardless of the actual value's
      // class.
      this.add(aName, aValue, "Object");
      // The function name combines this content's type and the variable name, for example type
      // "vars" and name "x" give "vars-x".
      return new VariableFunction(this.getType() + "-" + aName, aName);
   }

   public Vector createArgs()
   {
      Vector vector = new Vector();
      vector.addElement(new ObjectArgument(this));
      return vector;
   }

   public ExprValue findFunction(String functionName) throws InterpreterException
   {
      return Atoms.resolve(functionName, this);
   }

}
