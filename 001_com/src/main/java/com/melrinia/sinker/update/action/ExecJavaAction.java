/*
 * Runs a custom update step by loading the class named in the cName attribute and passing it the
 * same context and flow, bracketed by log lines.
 */
package com.melrinia.sinker.update.action;

import com.melrinia.util.log.TraceLog;

class ExecJavaAction implements IAction {
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
        String className = context.getAttr(CLASS_NAME_ATTR);
        TraceLog log = flow.getLog();
        log.write("Начало вызова задачи обновления из класса " + className);

        try {
            return doExecJavaAction(context, flow);
        } finally {
            log.write("Конец вызова задачи обновления из класса " + className);
        }
    }

    private ActionResult doExecJavaAction(ActionContext context, ActionFlow flow) throws Exception {
        String className = context.getAttr(CLASS_NAME_ATTR);
        // The class must be on the classpath, implement IAction and have an accessible no-argument
        // constructor; otherwise the reflection or cast exception propagates out of doWork.
        Class<?> actionImpl = Class.forName(className);
        IAction action = (IAction) actionImpl.newInstance();
        return action.doWork(context, flow);
    }
}
