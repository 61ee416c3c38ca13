package com.melrinia.document;

import java.util.Enumeration;

/**
 * It has read access to field values.
 * The methods for writing is not specified.
 */
public interface FieldContainer {

    /**
     * Добавляет к объекту новое поле.
     */
    public abstract void add(String fieldName, Object value, String type);

    /**
     * Sets the fieldvalue.
     *
     * @param fieldName   name of the field
     * @param fieldValue  value of the field
     * @param fieldType   type of the field (see {@link com.melrinia.document.DataField})
     */
    public abstract void set(String fieldName,
                             Object fieldValue, String fieldType);

    /**
     * Returns the fieldvalue.
     *
     * @param fieldName   name of the field
     * @return the field
     */
    public abstract Object getFieldValue(String fieldName);

    /**
     * Returns the fieldtype.
     *
     * @param fieldName name of the field
     * @return the fieldtype
     */
    public abstract String getFieldType(String fieldName);

    /**
     * Returns an enumeration with keys.
     *
     * @return enumertion of field names (keys)
     */
    public abstract Enumeration keys();


};
