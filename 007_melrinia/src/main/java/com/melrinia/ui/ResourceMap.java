package com.melrinia.ui;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * Named values in insertion order: the resources read from a resource file, and (through
 * KeyValueContent) the key-value documents. Index-based methods follow the insertion order.
 */
public class ResourceMap extends LinkedHashMap implements Serializable {
    protected String contentType = "ResourceMap";

    public ResourceMap() {
    }

    public String getType() {
        return contentType;
    }

    public void putField(String key, Object value, String type) {
        put(key, value);
    }

    public void addResource(String key, Object value, String type) {
        putField(key, value, type);
    }

    public void setField(String key, Object value, String type) {
        put(key, value);
    }

    /**
     * An index outside the map is ignored: setting by index never adds a key.
     */
    public void setField(int index, Object value, String type) {
        if (index < 0 || index >= size())
            return;
        put(getKey(index), value);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public Object getValue(int index) {
        if (index < 0 || index >= size())
            return null;
        return values().toArray()[index];
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getKey(int index) {
        return (String) keySet().toArray()[index];
    }

    /** The value stored under a resource path such as "doc/meta". */
    public Object getNode(String path) {
        return get(path);
    }

    public Object getElement(String path) {
        return get(path);
    }

    public int getFieldCount() {
        return size();
    }

    public int getCount() {
        return size();
    }

    public int getColumnCount() {
        return size();
    }

    public String getColumnName(int index) {
        return getKey(index);
    }

    public Object getColumnValue(int index) {
        return getValue(index);
    }

    public Enumeration fieldKeys() {
        return Collections.enumeration(keySet());
    }

    public Enumeration getKeys() {
        return fieldKeys();
    }
}
