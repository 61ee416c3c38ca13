/*
 * An evaluation scope that keeps functions in two tables: its own bindings and an exports map that
 * other modules merge in. define routes functions through putBinding into both tables, and
 * putBinding groups several functions under one name into an OverloadedFunction; other values go
 * to the parent class. lookup checks this scope's bindings first and then defers up the parent
 * chain.
 */
package com.melrinia.ui;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ModuleDefinition extends EvalContext {

    /**
     * Only functions passed to define land here; mergeExports adds to bindings, not exports, so
     * merged-in functions are not exported again.
     */
    private Hashtable exports = new Hashtable();

    public ModuleDefinition(String name) {
        super(name);
    }

    public ModuleDefinition(String name, EvalContext parent) {
        super(name, parent);
    }

    protected Object getExported(String name) {
        return exports.get(name);
    }

    public Collection exportEntries() {
        return exports.entrySet();
    }

    /**
     * Merges the functions exported by another module into this context's bindings.
     */
    public void mergeExports(ModuleDefinition src) {
        for (Iterator it = src.exportEntries().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            Object val = e.getValue();
            if (val instanceof AbstractFunction) {
                // Passes overwrite as false, unlike define, which passes true.
                putBinding(bindings, name, (AbstractFunction) val, false);
            }
        }
    }

    @Override
    public Object lookup(String name, Class type) {
        Object o = bindings.get(name);
        // NULL_VALUE marks a name bound to null in this scope; null is returned without consulting
        // the parent.
        if (o == NULL_VALUE) {
            return null;
        }
        // A binding of the wrong type falls through to the parent, so a same-named value further
        // up can still match.
        if (o != null && (type == null || type.isInstance(o))) {
            return o;
        }
        if (parent != null) {
            return parent.lookup(name, type);
        }
        return null;
    }

    @Override
    public void define(String name, Object object) {
        if (object instanceof AbstractFunction) {
            putBinding(bindings, name, (AbstractFunction) object, true);
            putBinding(exports, name, (AbstractFunction) object, true);
        } else {
            super.define(name, object);
        }
    }

    private void putBinding(Map map, String name, AbstractFunction function, boolean overwrite) {
        Object o = map.get(name);
        // An existing ParameterizedRequest or FixedFunction is wrapped with the new function in a
        // fresh OverloadedFunction; an incoming OverloadedFunction is itself wrapped; otherwise
        // the new function replaces whatever was stored.
        if (o instanceof OverloadedFunction) {
            ((OverloadedFunction) o).register(function, overwrite);
        } else if (o instanceof ParameterizedRequest || o instanceof FixedFunction) {
            OverloadedFunction of = new OverloadedFunction(name);
            of.register(o, overwrite);
            of.register(function, overwrite);
            map.put(name, of);
        } else if (function instanceof OverloadedFunction) {
            OverloadedFunction of = new OverloadedFunction(name);
            of.register(function, overwrite);
            map.put(name, of);
        } else {
            map.put(name, function);
        }
    }


    @Override
    public String toString() {
        // The import count is bindings minus exports.
        return getName() + ", export: " + exports.size() + ", import: " + (bindings.size() - exports.size());
    }
}
