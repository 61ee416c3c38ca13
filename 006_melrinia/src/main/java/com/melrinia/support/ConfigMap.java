/*
 * Map view over a PropertyStore: reads go through a fresh EntrySetView on each entrySet call, and
 * writes go to the store under a normalized key.
 */
package com.melrinia.support;

import java.util.AbstractMap;
import java.util.Set;

class ConfigMap extends AbstractMap {

    final PropertyStore store;

    ConfigMap(PropertyStore store) {
        this.store = store;
    }

    public Set entrySet() {
        return new EntrySetView(this);
    }

    /**
     * Returns the value held under the normalized key before the write, or null if the store had
     * none.
     */
    public String putValue(String key, String value) {
        key = PropertyStore.normalizeKey(key);

        String result = store.containsKey(key)
                        ? store.getValue(key)
                        : null;

        store.setValue(key, value);
        return result;
    }   // putValue()

    public Object put(Object key, Object value) {
        return putValue((String)key, (String)value);
    }   // put()

    
}
