/*
 * A ResourceBundle backed by its own Properties copy of the given entries; lookups read that copy,
 * and key enumeration merges in the parent's keys through a FilteredEnumeration when a parent is
 * set.
 */
package com.melrinia.ui;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

class PropertiesResourceBundle extends ResourceBundle {

	Properties properties = new Properties();
	final ResourceRegistry owner;

	@SuppressWarnings("unchecked")
	public PropertiesResourceBundle(ResourceRegistry owner, Properties props) {
		this.owner = owner;
		// Keys must be Strings or the cast fails; copying means keys later added to or removed
		// from props do not reach this bundle.
		for(Enumeration<Object> keys = props.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			properties.put(key, props.get(key));
		}
	}
	
	@Override
	public Object handleGetObject(String key) {
		// A missing key yields null, which lets ResourceBundle fall back to the parent bundle.
		Object value = properties.get(key);
		return value;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration getKeys() {
		Enumeration keys = null;
		if(parent != null) {
			Enumeration mine = properties.keys();
			keys = new FilteredEnumeration(this, mine, parent.getKeys());
		} else {
			keys = properties.keys();
		}
		return keys;
	}
}
