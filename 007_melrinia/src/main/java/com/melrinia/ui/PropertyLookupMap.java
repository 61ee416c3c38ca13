package com.melrinia.ui;

import com.melrinia.util.AbstractFunction;
import com.melrinia.util.AttributeStore2;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the script functions of an Scriptable as map entries. Entries are created lazily and
 * cached by the key that was asked for.
 */
class PropertyLookupMap
extends AttributeStore2 {
    private Scriptable source;
    private Map cache;
    private Map idMap;

    PropertyLookupMap(String name, Scriptable source) {
        super(name);
        this.source = source;
    }

    public Collection entrySet() {
        // The id map is built once, so ids added to the source later will not appear here. Each
        // function is registered under both its raw id and its JsNames.fromSafeName form.
        if (this.idMap == null) {
            this.idMap = new HashMap();
            Object[] keys = this.source.getIds();
            for (int i = 0; i < keys.length; ++i) {
                String key = (String)keys[i];
                AbstractFunction entry = (AbstractFunction)this.lookup(key, null);
                if (entry == null) continue;
                this.idMap.put(key, entry);
                this.idMap.put(JsNames.fromSafeName(key), entry);
            }
        }
        return this.idMap.entrySet();
    }

    public Object get(String key) {
        return this.lookup(key, AbstractFunction.class);
    }

    /**
     * The interpreter reads an imported module's functions through getValue and the module's own
     * through lookup; names that are no script function fall back to the stored values.
     */
    @Override
    public Object getValue(String key) {
        Object result = this.get(key);
        return result != null ? result : super.getValue(key);
    }

    @Override
    public Object lookup(String key) {
        Object result = this.get(key);
        return result != null ? result : super.lookup(key);
    }

    public Object lookup(String key, Class valueType) {
        if (this.cache == null) {
            this.cache = new HashMap();
        }
        AbstractFunction result = (AbstractFunction)this.cache.get(key);
        // When the raw key has no function, the JsNames.toSafeName form is tried. Misses are not
        // cached, so they are looked up again on every call.
        if (result == null) {
            result = this.createEntry(key);
            if (result == null) {
                result = this.createEntry(JsNames.toSafeName(key));
            }
            if (result != null) {
                this.cache.put(key, result);
            }
        }
        return result;
    }

    /**
     * Returns null when the property is not a Function.
     */
    private AbstractFunction createEntry(String key) {
        ScriptFunctionWrapper entry = null;
        Object fValue = ScriptableObject.getProperty(this.source, key);
        if (fValue instanceof Function) {
            entry = new ScriptFunctionWrapper(key, (Function)fValue, this.source);
        }
        return entry;
    }
}
