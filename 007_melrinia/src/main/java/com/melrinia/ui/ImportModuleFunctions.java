package com.melrinia.ui;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Holds the script function importModule(name): it returns the registered module of that name
 * (dashes or underscores alike), or null when none is loaded. ScriptModules takes this class's
 * only method.
 */
class ImportModuleFunctions {

    public static Object importModule(Context cx, Scriptable thisObj, Object[] args,
                                      Function funObj) {
        if (args.length == 0)
            throw Context.reportRuntimeError("importModule: module name expected");
        return ScriptModules.findModule(Context.toString(args[0]));
    }
}
