/*
 * Reference entry whose values are plain member fields: each accessor resolves a ContentField by
 * id or name with getField and reads the Java field it points to by reflection. Failures inside
 * that reflective read are rethrown as RuntimeException carrying the id or name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.thesaurus.RefInformator;

import java.lang.reflect.Field;

/**
 * PlainRef - описание сущности из тезауруса, которое использует классический
 * подход для храния полей, а именно - поля-члены класса.
 *
 * @see ContentRef
 */
public class PlainRef extends AbstractRef {

    public String getStringValue(int id) {
        ContentField field = getField(id);
        try {
            Field clsField = field.getClassField();
            return ContentField.convertToString(field, clsField.get(this));
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при получение значения поля: " + id, e);
        }
    }

    public String getStringValue(String name) {
        ContentField field = getField(name);
        try {
            Field clsField = field.getClassField();
            return ContentField.convertToString(field, clsField.get(this));
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при получение значения поля: " + name, e);
        }
    }

    /**
     * Returns the raw field object without string conversion; the generic result is an unchecked
     * cast.
     */
    public <TypedValue> TypedValue getValue(String name) {
        return getFieldValue(getField(name));
    }

    public <TypedValue> TypedValue getValue(int id) {
        return getFieldValue(getField(id));
    }

    private  <TypedValue> TypedValue getFieldValue(ContentField field) {
        try {
            Field clsField = field.getClassField();
            return (TypedValue) clsField.get(this);
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при получении значения поля " + field.getName(), e);
        }
    }

    /**
     * Writes a header line, then one indented name=value line per field in the meta RefInformator
     * gives for getType(), e.g. fields a and b give three lines; any failing read aborts the whole
     * call.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("CONTENT_INFO:\n");
        ContentMeta content = RefInformator.REF_INFORMATOR.getRefMeta(getType());
        for (final ContentField field : content.getFields()) {
            buf.append("    ").append(field.getName()).append("=").append(getStringValue(field.getName())).append("\n");
        }
        return buf.toString();
    }

}
