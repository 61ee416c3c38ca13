/*
 * A Content map that keeps its document type under the "Content-Type" key and uses that type to
 * find its ContentMeta through ContentConverter.getDocDef. With that metadata it can read values
 * by numeric field id, resolve meta-section values and expose list fields as TypedContentList
 * views.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.web.protocol.Content;

public class TypedContent extends Content {
	
	public TypedContent() {
		this(null);
	}
	
	/**
	 * A null type leaves the key absent rather than storing null.
	 */
	public TypedContent(String type) {
		if (type != null) {
			put("Content-Type", type);
		}
	}

	public String getType() {
		return get("Content-Type");
	}
	
	public void setType(String type) {
		put("Content-Type", type);
	}
	
	public TypedContentList getListField(String name) {
		return new TypedContentList(name, this);
	}

	/**
	 * idx is a decimal field id; it is turned into the field name through the metadata and then
	 * that name is read, e.g. "5" gives the value stored under the name of field 5.
	 */
	public String getValueByIdx(String idx) {
		return get(get(Integer.parseInt(idx)));
	}

	/**
	 * Returns null when the meta field is missing or has no value. A ${name} placeholder returns
	 * the content value stored under that name, and any other value is returned as literal text.
	 */
	public String getMetaValue(String fieldName) {
		ContentMeta meta = ContentConverter.getDocDef(getType());
		MetaSectionField metaField = meta.getMetaSectionField(fieldName);
		String value = null;
		if (metaField != null && metaField.getValue() != null) {
			if (metaField.isFieldName()) {
				String metaFieldName = metaField.getFieldName();
				value = get(metaFieldName);
			} else {
				value = metaField.getValue();
			}
		}
		return value;
	}

	/**
	 * Resolves a field id to its field name, not to its value.
	 */
	private String get(int fieldId) {
		String type = getType();
		ContentField field = ContentConverter.getDocDef(type).getField(fieldId);
		return field.getName();
	}
	
}
