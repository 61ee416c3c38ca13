/*
 * Connects a set of event names to interpreter functions. When execute receives an event, it
 * resolves the stored action into one or more function names and calls each through the shared
 * LispInterpreter. Names of the form module.function or module::function run in that module's
 * context, and other names run in the binding's own context. An enabled flag lets a binding be
 * switched off without removing it.
 */
package com.melrinia.util;

import java.util.Vector;

/**
 * Binds event names to actions that are called through the interpreter.
 */
public class EventBinding extends AbstractTask implements Cloneable {
    private Object action;
    private ScopedContext environment;
    private boolean enabled;

    public EventBinding(String[] eventsStrings, String[] eventNames, ScopedContext environment, Object action) {
        // The task name is the action's text followed by the current time in milliseconds. Two
        // bindings made from the same action in different milliseconds therefore get different
        // names.
        super(action.toString() + Long.toString(System.currentTimeMillis()), eventsStrings, eventNames);
        this.action = action;
        this.environment = environment;
        this.enabled = true;
    }

    public Object invoke(String function, Object[] args, ScopedContext environment)
            throws InterpreterException {
        Object result = null;
        LispInterpreter interpreter = LispInterpreter.getInstance();
        // A dot is checked before a double colon. For "ui.click" the module is "ui" and the
        // function is "click", while "ui::click" skips two characters to give the same result.
        int lpos = function.indexOf(".");
        int locPos = function.indexOf("::");
        ScopedContext func_context;

        if (lpos != -1) {
            // The function has a context to use
            String context_name = function.substring(0, lpos);
            func_context = interpreter.getModule(context_name);
            function = function.substring(lpos + 1);
        } else if (locPos != -1) {
            // The function has a context to use
            String context_name = function.substring(0, locPos);
            func_context = interpreter.getModule(context_name);
            function = function.substring(locPos + 2);
        } else {
            // Use current context
            func_context = environment;
        }

        Vector argsVector = new Vector();

        // Copy args into the argument vector
        int i;
        // A null args array yields an empty argument vector rather than an error.
        if (args != null) {
            for (i = 0; i < args.length; i++) {
                argsVector.addElement(args[i]);
            }
        }
        result = LispInterpreter.getInstance().callFunction(function, argsVector, func_context);
        return result;
    }

    @Override
    public synchronized void execute(String eventName, ComponentEventBinder evt) {
        if (!enabled) {
            return;
        }

        try {
            Vector actionVector = new Vector();
            if (action instanceof AbstractFunction) {
                actionVector.addElement(action);
            } else {
                // Any action that is not an AbstractFunction must be an ExprValue that resolves to
                // a Vector; otherwise the ClassCastException is caught below and printed.
                actionVector = (Vector) ((ExprValue) action).resolveValue(null, environment);
            }
            // Each element is called with the event name as a string atom and the event wrapped as
            // a Java object. An exception from one call ends the loop, so later elements are
            // skipped.
            for (int i = 0; i < actionVector.size(); i++) {
                if (actionVector.elementAt(i) instanceof ExprValue)
                    invoke((String) ((ExprValue) actionVector.elementAt(i)).resolveValue(null, environment),
                            new Object[]{Atoms.newString(eventName), Atoms.newJavaObject(evt)}, environment);
                else
                    invoke((String) actionVector.elementAt(i),
                            new Object[]{Atoms.newString(eventName), Atoms.newJavaObject(evt)}, environment);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object clone() {
        // The copy gets its own event-name array, a shallow clone of a Vector action, and new
        // ScopedContext objects wrapped around the environment, or around null when there is none.
        String names[] = new String[eventNames.length];
        System.arraycopy(eventNames, 0, names, 0, eventNames.length);
        Object act = action;
        if (action instanceof Vector)
            act = ((Vector) action).clone();
        EventBinding b = new EventBinding(new String[0],
                names,
                new ScopedContext((environment != null) ? new ScopedContext(environment) : null),
                act);
        b.eventsMask = this.eventsMask;
        // The constructor generated a new time-based name, so the original name is copied back
        // here.
        b.name = this.name;
        b.enabled = this.enabled;
        return b;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < eventNames.length; i++) {
            // Every name, including the last, is followed by "&".
            sb.append(eventNames[i]).append("&");
        }
        return name + " events_mask=" + Integer.toString(eventsMask)
                + " s=" + sb
                + " enabled=" + enabled;
    }
}
