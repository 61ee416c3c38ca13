/*
 * Implements a "do" loop. The first argument lists loop variables, each with an optional initial
 * expression and an optional step expression; the second holds the condition; an optional third is
 * the body. All initial values are set first. Then, while the condition evaluates to true, the
 * body runs, each step is evaluated and stored in declaration order, and the condition is checked
 * again.
 */
package com.melrinia.ui;

import java.util.Vector;

final class DoFunction extends AbstractFunction {

    public DoFunction() {
        super( "do");
    }

    public Object invoke( Vector args, EvalContext context) throws FunctionException {
        Vector loopVars = new Vector();
        Vector loopDecl = (Vector)args.firstElement();
        for( int i = 0; i < loopDecl.size(); i++) {
            Vector loopDeclItem = (Vector)loopDecl.get( i);
            if ( loopDeclItem.size() < 1) {
                throw new FunctionException( "Need at least 1 arg to define counter");
            }
            LoopVariable x = new LoopVariable();
            // The first element of each declaration must be a Variable, or a ClassCastException
            // escapes here, outside the try block.
            x.variable = (Variable)loopDeclItem.firstElement();
            if ( loopDeclItem.size() > 1) {
                x.initial = loopDeclItem.get( 1);
            }
            if ( loopDeclItem.size() > 2) {
                Object omega = loopDeclItem.get( 2);
                if ( omega instanceof Variable) {
                    ContextHandle.evaluate( omega, context);
                }
                x.step = loopDeclItem.get( 2);
            }
            loopVars.add( x);
        }
        Vector stopCondition = (Vector)args.elementAt( 1);
        if ( stopCondition.size() < 1) {
            throw new FunctionException( "Need at least 1 arg to define logical value");
        }
        Object stopEquation = stopCondition.get( 0);
        Object code = null;
        if ( args.size() > 2) {
            code = args.get( 2);
        }
        try {
            for( int i = 0; i < loopVars.size(); i++) {
                LoopVariable x = (LoopVariable)loopVars.get( i);
                if ( x.initial != null) {
                    Object initialValue = ContextHandle.evaluate( x.initial, context);
                    context.setVariable( x.variable.getName(), initialValue);
                }
            }
            // The loop runs while this is true. A condition that is false at the start skips the
            // body, and null is returned. A null condition value fails on unboxing with
            // NullPointerException, which is not caught here.
            boolean stopFlag = (Boolean)(ContextHandle.evaluate( stopEquation, context));
            Object lastValue = null;
            while( stopFlag) {
                if ( code != null) {
                    lastValue = ContextHandle.evaluate( code, context);
                }
                for( int i = 0; i < loopVars.size(); i++) {
                    LoopVariable x = (LoopVariable)loopVars.get( i);
                    if ( x.step == null) {
                        continue;
                    }
                    // Steps are applied one after another, so a later step already sees the new
                    // value of an earlier variable. Example: if i starts at 0, its step evaluates
                    // to i plus one and the condition to i below 3, the body runs for i equal to
                    // 0, 1 and 2, and the call returns 3.
                    lastValue = ContextHandle.evaluate( x.step, context);
                    context.setVariable( x.variable.getName(), lastValue);
                }
                stopFlag = (Boolean)(ContextHandle.evaluate( stopEquation, context));
            }
            // The result is the last step value from the final pass, or the body's value when no
            // variable has a step.
            return lastValue;
        }
        catch( ClassCastException e) {
            throw new FunctionException( "Non-boolean type used for conditional expression.", e);
        }
    }

    public void checkArgs( java.util.Vector args) throws com.melrinia.ui.FunctionException {
        // Only the argument count is checked here; the shape of each argument is checked later, in
        // invoke.
        if ( args.size() < 2) {
            throw new FunctionException( "Incorrect number of arguments to do.");
        }
    }
}
