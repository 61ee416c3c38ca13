package com.melrinia.ui;

import org.mozilla.javascript.ScriptableObject;

/**
 * Top-level scope of one script module; names it lacks are looked up in its parent, the scope of
 * the registered modules.
 */
class ModuleScope extends ScriptableObject {

    @Override
    public String getClassName() {
        return "ModuleScope";
    }
}
