/*
 * Builtin conditional form that works in two passes. evaluate first applies every parameter
 * expression to get a clause vector and rejects any clause that is not exactly a (test, result)
 * pair. It then analyzes and applies each test in order and returns the analyzed result of the
 * first true one, or Constants.NIL when none holds. apply runs evaluate with the shared Analyzer
 * instance, and checkArguments demands at least one clause.
 */
package com.melrinia.crl;

import java.util.Vector;

public class CondFunction extends BuiltinFunction {

    // Each parameter is a (test, result) pair; the first pair whose test is true gives the result
    @Override
    public Object evaluate(Analyzer analyzer, Vector params, Environment currEnv)
            throws EvaluationException {
        Vector terms = new Vector();
        // Every clause's shape is checked before any test runs, so a malformed later clause fails
        // the call even if an earlier test would have been true.
        for (int i = 0; i < params.size(); i++) {
            Vector expr = (Vector) ((Expression) params.elementAt(i)).apply(null, currEnv);
            if (expr.size() != 2) {
                throw new EvaluationException("Invalid agument count !", expr);
            }
            terms.addElement(expr);
        }
        // A test that yields a non-Boolean value fails the cast below, and that failure is
        // reported as an EvaluationException over the whole parameter list.
        try {

            for (int i = 0; i < terms.size(); i++) {
                Vector expr = (Vector) terms.elementAt(i);
                if (((Boolean) ((Expression) analyzer.analyze(expr.firstElement(),
                        currEnv)).apply(null, currEnv)).booleanValue()) {
                    // The chosen result is returned as analyzed but not applied here.
                    return analyzer.analyze(expr.elementAt(1), currEnv);
                }
            }

            return Constants.NIL;
        } catch (ClassCastException e) {
            throw new EvaluationException("Non-boolean type used for conditional expression.",
                    params);
        }

    }

    @Override
    public Object apply(Vector params, Environment currEnv)
            throws EvaluationException {
        return evaluate(Analyzer.getInstance(), params, currEnv);
    }

    @Override
    public void checkArguments(Vector params) throws EvaluationException {
        if (params.size() < 1) {
            throw new EvaluationException("Incorrect number of arguments to cond.",
                    params);
        }
    }
}
