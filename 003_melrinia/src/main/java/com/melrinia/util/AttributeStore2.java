package com.melrinia.util;

import java.util.Hashtable;

/**
 * A named scope that keeps attribute values and registered keys in hashtables.
 */
public class AttributeStore2 extends ScopedContext {


    /**
     * The Attribute values
     */
    private java.util.Hashtable attributeValues = new java.util.Hashtable();
	public Hashtable keys = new Hashtable();

    /**
     * Each key maps to itself, so the table works as a set and adding a key twice leaves one
     * entry.
     */
    public void addKey(String key){
        keys.put(key,key);
    }

	public Object getValue(String key) {
		return attributeValues.get(key);
	}

	/**
	 * Hashtable throws NullPointerException for a null key or value.
	 */
	public void putValue(String key, Object value) {
		attributeValues.put(key,value);
	}

	public AttributeStore2(String scopeName) {
		super(scopeName);
	}
}
