/*
 * Describes one entry of a meta section: its name, its raw value and, when that value refers to a
 * content field, the name of that field. It also keeps attribute and child-field collections,
 * which MetaSectionParser always leaves empty.
 */
package com.melrinia.sinker.content;

import java.util.List;
import java.util.Map;

public class MetaSectionField {
	private final String name;
	private final String value;
	private final String fieldName;
	private final Map<String, String> attributes;
	private final List<MetaSectionField> fields;

	public MetaSectionField(String name, String value, String fieldName, Map<String, String> attributes, List<MetaSectionField> fields) {
		this.name = name;
		this.value = value;
		this.fieldName = fieldName;
		this.attributes = attributes;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * True when the value was a ${name} placeholder, meaning callers should read the named content
	 * field instead of the literal value.
	 */
	public boolean isFieldName() {
		return fieldName != null ? true : false;
	}

	/**
	 * The key is upper-cased before lookup, so only attributes stored under upper-case keys can be
	 * found; a null key looks up null.
	 */
	public String getAttribute(String key) {
		return attributes.get(key == null ? null : key.toUpperCase());
	}

	public List<MetaSectionField> getFields() {
		return fields;
	}
}
