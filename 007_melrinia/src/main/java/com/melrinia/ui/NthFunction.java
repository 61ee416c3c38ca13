/*
 * Script function nth(index, list) evaluates both arguments in the given context and returns the
 * element at a zero-based index. It throws FunctionException for a non-number index, a non-Vector
 * or empty list, or an out-of-range index.
 */
package com.melrinia.ui;

import java.util.Vector;

final class NthFunction extends AbstractFunction {

  public NthFunction() {
    super("nth");
  }

  @Override
  public Object invoke(Vector args, EvalContext context) throws FunctionException {
    Object evaluatedIndex = ContextHandle.evaluate(args.get(0), context);
    if(!(evaluatedIndex instanceof Number)) {
      throw new FunctionException("Incorrect type of argument #1 to nth. Argument " + evaluatedIndex + " isn't number.");
    }

    Number index = (Number)evaluatedIndex;

    Object evaluatedList = ContextHandle.evaluate(args.get(1), context);
    if(evaluatedList == null || !(evaluatedList instanceof Vector)) {
      throw new FunctionException("Incorrect type of argument #2 to nth. Argument " + evaluatedList + " isn't list.");
    }

    Vector list = (Vector)evaluatedList;
    if(list.size() == 0) {
      throw new FunctionException("Incorrect value of argument #2 to nth. List is empty.");
    }
    // intValue truncates, so index 1.9 selects element 1; with three elements, 3 or -1 fail.
    if (index.intValue() < 0 || index.intValue() >= list.size()) {
      throw new FunctionException("Incorrect value of argument #1 to nth. Index " + index + " out of bounds: " + evaluatedList + ".");
    }

    return list.get(index.intValue());
  }

  @Override
  public int getArgCount() {
    return 2;
  }
}
