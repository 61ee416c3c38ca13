/*
 * loadModule starts a PluginCall carrying the JavaScript callback when ScriptModules knows the
 * plugin. Otherwise it reports the miss at once through the callback's errback member.
 */
package com.melrinia.ui;

import netscape.javascript.JSObject;

/**
 * Адаптор внутри Java Bridge для плагинов, поддерживающих коллбэки.
 */
public class JsCallbackBridge {

    private static final String CALLBACK_KEY ="callback";
    private static final String ERRBACK_KEY = "errback";

    public void loadModule(String plugin, String modName, Object docRef, JSObject callback) {
        if (ScriptModules.hasModule(plugin))
            new PluginCall(this, plugin, modName, docRef, callback).start();
        else
            callback.call(ERRBACK_KEY, "Module " + plugin + " not found");
    }

    /**
     * Any exception from getMember is treated as the member being absent, so callers get false
     * instead of a failure.
     */
    final boolean hasMember(JSObject obj, String key) {
        try {
            return obj.getMember(key) != null;
        } catch (Exception e) {
            return false;
        }
    }

}
