package com.melrinia.util;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * Orders two values by a script function named by the given value: the function gets both values
 * and returns a number, negative, zero or positive.
 */
class LispComparator {
    private final ExprValue function;
    private final ScopedContext context;

    LispComparator(ExprValue function, ScopedContext context) {
        this.function = function;
        this.context = context;
    }

    int compare(Object first, Object second) throws InterpreterException {
        Vector operands = new Vector(2);
        operands.addElement(first);
        operands.addElement(second);
        String name = (String) function.resolveValue(null, context);
        Object result = LispInterpreter.getInstance().callFunction(name, operands, context);
        return ((BigDecimal) ((ExprValue) result).resolveValue(null, context)).signum();
    }
}
