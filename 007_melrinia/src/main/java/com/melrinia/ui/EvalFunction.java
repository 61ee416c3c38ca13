/*
 * Evaluates its single argument, then evaluates that result again in the same context, so an
 * argument that yields an expression gets that expression run. A first result that is an
 * AbstractFunction is refused, and a ClassCastException in either step becomes a
 * FunctionException.
 */
package com.melrinia.ui;

import java.util.Vector;

final class EvalFunction extends AbstractFunction {

    public EvalFunction() {
        super("eval");
    }

    public Object invoke(Vector v, EvalContext context) throws FunctionException {
        try {
            Object p = ContextHandle.evaluate(v.elementAt(0), context);
            if (p instanceof AbstractFunction) {
                throw new FunctionException("Invalid eval param " + p);
            }
            return ContextHandle.evaluate(p, context);
        } catch (ClassCastException cce) {
            throw new FunctionException("Invalid param", cce);
        }
    }

    public int getArgCount() {
        return 1;
    }

}
