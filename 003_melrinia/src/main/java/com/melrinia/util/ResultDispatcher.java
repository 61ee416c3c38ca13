/*
 * Routes a ServiceResponse to interpreter code. onResult uses the error target when the content
 * type is "error" and the result target otherwise, and calls each function in that target with the
 * response data converted to an s-expression. If the response carries a warning and a notify
 * target is set, the same calls run with the warning message. A target is either a single
 * AbstractFunction or an expression that resolves to a Vector of functions.
 */
package com.melrinia.util;

import java.util.Vector;

public class ResultDispatcher implements ResultHandler {

    LispInterpreter context;
    Object resultTarget;
    Object errorTarget;
    Object notifyTarget;
    String name;
    ScopedContext session;

    public ResultDispatcher(LispInterpreter lispi, ScopedContext session,
            Object res,
            Object error, Object notify) {
        // The result target's toString becomes the handler name, so a null res throws
        // NullPointerException here.
        name = res.toString();
        context = lispi;
        resultTarget = res;
        errorTarget = error;
        notifyTarget = notify;
        this.session = session;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void onResult(Object result) {
        ServiceResponse response = (ServiceResponse) result;
        // Any content type other than "error" goes to the result target.
        Object target = "error".equals(response.contentType) ? errorTarget : resultTarget;

        try {
            Vector targetList = new Vector();
            if (target instanceof AbstractFunction) {
                targetList.addElement(target);
            } else {
                targetList = (Vector) ((ExprValue) target).resolveValue(null, session);
            }

            for (int i = 0; i < targetList.size(); i++) {
                // Each call is a two-element list, (function argument), evaluated in the stored
                // session.
                Vector callarg = new Vector();
                callarg.addElement(targetList.elementAt(i));
                callarg.addElement(LispInterpreter.toSexp(response.data));
                context.evalAndGet(Atoms.newList(callarg), session);
            }

            if (response.warnMsg != null && notifyTarget != null) {

                targetList = new Vector();
                if (notifyTarget instanceof AbstractFunction) {
                    targetList.addElement(notifyTarget);
                } else {
                    targetList = (Vector) ((ExprValue) notifyTarget).resolveValue(null, session);
                }

                for (int i = 0; i < targetList.size(); i++) {
                    Vector callarg = new Vector();
                    callarg.addElement(targetList.elementAt(i));
                    callarg.addElement(LispInterpreter.toSexp(response.warnMsg));
                    context.evalAndGet(Atoms.newList(callarg), session);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
