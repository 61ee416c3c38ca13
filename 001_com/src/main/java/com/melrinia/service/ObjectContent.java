/*
 * An insertion-ordered map of named values with a type label, readable by key or by position.
 * Positional access copies the key or value set into an array on each call, so index i means the
 * i-th key inserted; replacing a value keeps its position.
 */
package com.melrinia.service;

import com.melrinia.util.ArrayEnumerator;
import com.melrinia.util.Utils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectContent extends LinkedHashMap implements Serializable {
    protected String type;


    public ObjectContent() {
        super();

        type = "ObjectContent";
    }


    /**
     * Shallow copy: entries and type are copied, the value objects themselves are shared.
     */
    public ObjectContent(ObjectContent obcont) throws CloneNotSupportedException {
        super();
        putAll(obcont);
        type = obcont.getType();
    }


    /**
     * clazz is ignored here and in both set methods.
     */
    public void add(String s, Object obj, String clazz) {
        put(s, obj);
    }


    public void set(String s, Object obj, String clazz) {
        put(s, obj);
    }


    /**
     * Out-of-range positions are silently ignored; only existing keys can be changed this way.
     */
    public void set(int i, Object obj, String clazz) {
        if (i < 0 || i >= size())
            return;

        put(getKey(i), obj);
    }


    public Object getFieldValue(String s) {
        return get(s);
    }


    public Object getFieldValue(int i) {
        if (i < 0 || i >= size())
            return null;
        return values().toArray()[i];
    }


    public String getKey(int i) {
        return (String) keySet().toArray()[i];
    }


    public int getNumKeys() {
        return size();
    }


    public String toString() {
        StringBuffer sbuf = new StringBuffer(256);
        Iterator i = entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            Object key = me.getKey();
            Object value = me.getValue();

            if (key != null) {
                sbuf.append(key).append('=').append((value == null) ? "" : value.toString()).append('\n');
            }
        }

        return sbuf.toString();
    }


    public byte[] getEncoded() {
        return null;
    }


    public Enumeration keys() {
        return new ArrayEnumerator(keySet().toArray());
    }


    public String getType() {
        return type;
    }


    /**
     * Two contents are equal when their entries match and Utils.eq holds for the type labels;
     * hashCode stays the map's, so type does not affect it.
     */
    public boolean equals(Object o) {
        if (!super.equals(o) || !(o instanceof ObjectContent)) {
            return false;
        }

        return Utils.eq(type, ((ObjectContent) o).type);
    }

}
