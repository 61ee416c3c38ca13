/*
 * Holds the key description read from a <key> element: the name of a public field on the reference
 * class, an optional content field name and the content id name. It can read the key value from a
 * reference object by reflection.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.core.AbstractRef;

import java.lang.reflect.Field;

public class KeyFieldInfo {
	private final String contentIdName;
	private final String classFieldName;
	private final String contentFieldName;
	
	public KeyFieldInfo(String classFieldName, String contentFieldName, String contentIdName) {
		this.classFieldName = classFieldName;
		this.contentFieldName = contentFieldName;
		this.contentIdName = contentIdName;
	}

	public String getClassFieldName() {
		return classFieldName;
	}
	
	public String getContentFieldName() {
		return contentFieldName;
	}

	public String getContentIdName() {
		return contentIdName;
	}

	/**
	 * The public field is looked up on the runtime class of ref on every call, not cached. Any
	 * reflection failure is wrapped in a RuntimeException that names the field and the class.
	 */
	public Object getValue(AbstractRef ref) {
		try {
			Field field = ref.getClass().getField(classFieldName);
			return field.get(ref);
		} catch (Exception e) {
			throw new RuntimeException("Ошибка при получение значения ключа из поля " + classFieldName + " в классе " + ref.getClass(), e);
		}
	}
	
    /**
     * True only when CONTENT_FIELD_NAME was given on the <key> element.
     */
    public boolean isContentField() {
        return contentFieldName != null ? true : false;
    }
	
	/**
	 * The content id name is left out of this text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CLASS_FIELD_NAME=").append(classFieldName).append("\n");
		sb.append("CONTENT_FIELD_NAME=").append(contentFieldName);
        return sb.toString();
    }
}
