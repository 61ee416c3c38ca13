package com.melrinia.ui;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Holds the script function resetModules(): it drops every module registered after the engine
 * was started (the names ScriptModules.flush recorded stay), so those modules load afresh.
 * ScriptModules takes this class's only method.
 */
class ResetModulesFunctions {

    public static Object resetModules(Context cx, Scriptable thisObj, Object[] args,
                                      Function funObj) {
        for (Iterator iter = ScriptModules.moduleCache.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            if (!ScriptModules.loadedNames.contains(name)) {
                iter.remove();
                ScriptableObject.deleteProperty(ScriptModules.legacyModules, name);
            }
        }
        return null;
    }
}
