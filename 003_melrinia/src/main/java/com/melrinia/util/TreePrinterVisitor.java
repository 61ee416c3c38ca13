/*
 * Lisp function that prints each argument to standard output with no separator and returns NIL.
 * visitNode prints literal nodes as their value, and evaluates name and list nodes first and
 * prints the result. For any other node it re-parses the node's text from Cp1251 bytes and visits
 * the parsed result. Every node must be an ExprValue.
 */
package com.melrinia.util;

import java.util.Vector;

public class TreePrinterVisitor extends AbstractFunction {
 
  @Override
  public Object evaluate(final LispInterpreter interpreter, final Vector theList,
      final ScopedContext c) throws InterpreterException {
    for (int i = 0; i < theList.size(); i++) {
      visitNode(interpreter, theList.elementAt(i), c);
    }
    return Atoms.NIL;
  }

  public void visitNode(final LispInterpreter interpreter, final Object node,
      final ScopedContext c) throws InterpreterException {
    final ExprValue exprNode = (ExprValue) node;
    final String theName = exprNode.getAlias();
    if (Atoms.TYPE_NAMES[Atoms.TYPE_STRING_INDEX].equals(theName)
        || Atoms.TYPE_NAMES[Atoms.TYPE_NUMBER_INDEX].equals(theName)
        || Atoms.TYPE_NAMES[Atoms.TYPE_NIL_INDEX].equals(theName)
        || Atoms.TYPE_NAMES[Atoms.TYPE_BOOL_INDEX].equals(theName)) {
      System.out.print(exprNode.resolveValue(null, c));
    }
    else if (Atoms.TYPE_NAMES[Atoms.TYPE_NAME_INDEX].equals(theName)
        || Atoms.TYPE_NAMES[Atoms.TYPE_LIST_INDEX].equals(theName)) {
      System.out.print(((ExprValue) interpreter.evalElement(node, c)).resolveValue(null, c));
    } else {
      // re-parse the node's text and print the result
      try {
        visitNode(interpreter, new Parser(new java.io.ByteArrayInputStream(node.toString().getBytes("Cp1251"))).parse(), c);
      } catch (java.io.IOException | LoadException e) {
        // Read and load failures during re-parsing surface as an InterpreterException.
        throw new InterpreterException(e);
      }
    }
  }
}
