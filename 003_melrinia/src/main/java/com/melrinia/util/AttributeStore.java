package com.melrinia.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of {@link Attribute2}s. Attributes are treated as a set of key:value pairs;
 * lookups by key are case insensitive.
 */
public class AttributeStore implements Cloneable, Iterable<Attribute2> {
	// attributes by key, in insertion order; created lazily
	LinkedHashMap attributes = null;
	
	/**
	 * Get an attribute value by key.
	 * @param key the (case-insensitive) attribute key
	 * @return the attribute value if set; or empty string if not set.
	 * @see #hasKey(String)
	 */
	public String get(String key) {
		// Null keys are rejected here, but an unknown key is not an error: it reads as "", so use
		// hasKey to tell a missing key from an empty value.
		Preconditions.checkNotNull(key);

		// The map is created on first put, so a store that never had an attribute keeps it null.
		if (attributes == null)
			return "";
		
		Attribute2 attr = (Attribute2) attributes.get(key.toLowerCase());
		
		return attr != null ? attr.getValue() : ""; 
	}
	
	/**
	 * Set a new attribute, or replace an existing one by key.
	 * @param key attribute key
	 * @param value attribute value
	 */
	public void put(String key, String value) {
		Attribute2 attr = new Attribute2(key, value);
		put(attr);
	}

	/**
	 * Add a boolean attribute value
	 * @param key attribute key
	 * @param value attribute value
	 */
	public void putBoolean(String key, boolean value) {
		if (value) {
			// True stores a FixedValueString under the key. False removes the key, so a false
			// boolean never appears in the list.
			put(new FixedValueString(key));
		} else {
			remove(key);
		}
	}
	
	/**
	 * Add an attribute to the element
	 * @param attribute attribute to add. Key will be used as the attribute key.
	 */
	public void put(Attribute2 attribute) {
		Preconditions.checkNotNull(attribute);

		if (attributes == null) {
			// Sized at 2 on the first put.
			attributes = new LinkedHashMap(2);
		}
		
		attributes.put(attribute.getKey(), attribute);
	}

	/**
	 * Remove an attribute from the element.
	 * @param key attribute key
	 * @see #put(String, String) 
	 */
	public void remove(String key) {
		Preconditions.checkNotNull(key);
		
		if (attributes == null)
			return;

		attributes.remove(key.toLowerCase());		
	}
	
	/**
	 * Check if this element has an attribute with the specified key.
	 * @param key (case-insensitive) attribute key
	 * @return true if the attribute is set, else false.
	 */
	public boolean hasKey(String key) {
		return attributes != null && attributes.containsKey(key.toLowerCase());
	}
	
	/**
	 * Get the number of attributes in this list. 
	 * @return the number of attributes
	 */
	public int size() {
		if (attributes == null)
			return 0;
		
	    return attributes.size();
	}

	/**
	 * Add all the attributes from the incoming set to this set.
	 * @param incoming attributes to add to these attributes.
	 */
	public void addAll(AttributeStore incoming) {
		// Returning here also covers an incoming store whose map is still null, so putAll below
		// never receives null.
		if (incoming.size() == 0) {
			return;
		}
		if (attributes == null) {
			attributes = new LinkedHashMap(incoming.size());
		}
		
		// Keys already present are replaced by the incoming attribute. The attribute objects
		// themselves are not copied.
		attributes.putAll(incoming.attributes);
	} 
	
	/**
	 * Get an iterator over the attributes in this list. Will return in
	 * insertion order. 
	 */
	public Iterator<Attribute2> iterator() {
		return asList().iterator();
	}
	
	/**
	 * Get the attributes as an unmodifiable List.
 	 * @return list of Attributes
	 */
	public List<Attribute2> asList() {
		if (attributes == null)
			return Collections.emptyList();

        // The list is a snapshot, so the store can be changed while iterating it. The unmodifiable
        // wrapper makes remove() through the iterator throw.
        List<Attribute2> list = new ArrayList(attributes.size());
		
        for (Object oAttr1 : attributes.entrySet()) {
            Map.Entry<String, Attribute2> entry = (Map.Entry) oAttr1;
            list.add(entry.getValue());
        }
		
		return Collections.unmodifiableList(list);
	}

	/**
	 * Get a Map view of the data-* attributes 
	 * @return map
	 */
	public Map dataset() {
		return new MapView(this);
	}
	
	/**
	 * Get the HTML representation of these attributes.
	 * @return HTML
	 */
	public String html() {
		StringBuilder html = new StringBuilder();

		try {
			// The output settings come from a fresh empty ContainerNode. A StringBuilder never
			// throws IOException, so the catch only satisfies appendHtml's signature.
			appendHtml (html, new ContainerNode("").outputSettings());
		} catch (IOException e) {
			throw new TextException(e);
		}

		return html.toString();
	}
	
	void appendHtml(Appendable accum, TransformParams out) throws IOException {
		if (attributes == null)
			return;

		for (Object oAttr : attributes.entrySet()) {
			Map.Entry<String, Attribute2> e = (Map.Entry) oAttr; 
			Attribute2 attribute = e.getValue();
			// Each attribute is preceded by one space, so non-empty output starts with a space,
			// e.g. ' a="1" b="2"'.
			accum.append(" ");
			attribute.appendHtml(accum, out);
		}
	}
	
	@Override
	public String toString() {
		return html();
	}
	
	/**
	 * Checks if these attributes are equal to another set of attributes, by
	 * comparing the two sets 
	 * @param o attributes to compare with
	 * @return if both sets of attributes have the same content
	 */
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttributeStore)) return false;

        AttributeStore that = (AttributeStore) o;
        return attributes != null ? attributes.equals(that.attributes) : that.attributes == null;
	}

	/**
	 * Calculates the hashcode of these attributes from the underlying map
	 * @return calculated hashcode
	 */
	@Override
	public int hashCode() {
		// A null map hashes to 0, the same as an empty map.
		int result =  attributes != null ? attributes.hashCode() : 0;
		return result;
	}
	
	/**
	 * Create a deep copy of this attributes list
	 * @return a deep copy
	 */
	public AttributeStore copy() {
		if (attributes == null)
			return new AttributeStore();
		
	    AttributeStore clone;
		try {
			// This class implements Cloneable, so super.clone() cannot throw here.
			clone = (AttributeStore) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		// The map from super.clone() is shared with this store. It is replaced with a new map
		// holding a copy() of each attribute, so edits to the clone do not reach this store.
		clone.attributes = new LinkedHashMap(attributes.size());
		for (Attribute2 attribute : this) 
			clone.attributes.put(attribute.getKey(), attribute.copy());
		return clone;
	}

	static String dataKey(String key) {
		// For example "id" becomes "data-id".
		return "data-"+key;
	}

	@Override
	public Object clone() {
		return copy();
	}

	protected static final String dataPrefix = "data-";
}
