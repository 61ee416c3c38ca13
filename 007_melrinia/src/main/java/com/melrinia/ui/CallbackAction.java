/*
 * As a privileged action, calls a script module function with the holder's single argument and,
 * when the scope reports a callback, passes the result to it; run always returns null.
 */
package com.melrinia.ui;

import java.security.PrivilegedExceptionAction;

class CallbackAction implements PrivilegedExceptionAction {

    final PluginCall holder;

    CallbackAction(PluginCall holder) {
        super();
        this.holder = holder;
    }

    @Override
    public Object run() throws Exception {
        Object result = ScriptModules.callModuleFunction(holder.module,
            holder.function, new Object[] { holder.argument });
        if (holder.scope.has(holder.callback, "callback")) {
            holder.callback.call("callback", result);
        }
        return null;
    }

}
