package com.melrinia.ui;

import org.mozilla.javascript.ContextFactory;

/**
 * Global context factory of the script modules. It records whether the script engine has been
 * started: ScriptModules.flush starts it once the "resources" record is published.
 */
class ScriptGlobal extends ContextFactory {

    private volatile boolean started;

    boolean isStarted() {
        return started;
    }

    void flush() {
        started = true;
    }
}
