package com.melrinia.ui;

import java.io.InputStream;

import com.melrinia.util.LineInfoProvider;
import com.melrinia.util.LispInterpreter;

/**
 * The script interpreter's handle: one per request context when one is active (see
 * RequestContext), otherwise a lazily created global one, as ThesaurusManager keeps its sets.
 * Only the instance registry stands here so far; the evaluator members its other callers use
 * (evaluate, findModule, callFunction...) are not written yet.
 */
public class ContextHandle {

    private static ContextHandle instance;

    private ContextHandle() {
    }

    public static ContextHandle getInstance() {
        if (RequestContext.isActive()) {
            return RequestContext.getContext();
        }
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    public static ContextHandle createInstance() {
        return new ContextHandle();
    }

    /**
     * Hands an archive's cached entry (ProviderLoader) to the script interpreter, as
     * util.ResourceLoader does with the same two record types: the string data is loaded as the
     * module under the key, the file data becomes its line-info hook.
     */
    public void addEntry(String key, InputStream moduleData, InputStream hookData) throws Exception {
        LispInterpreter.getInstance().loadModule(key, moduleData);
        LispInterpreter.getInstance().addHook(key, LineInfoProvider.fromStream(hookData));
    }

    /**
     * Ends the start-up phase (ScriptModules.flush): the script interpreter, util's
     * LispInterpreter, starts its next evaluation from a cleared depth count.
     */
    public void flush() {
        LispInterpreter.getInstance().resetDepth();
    }
}
