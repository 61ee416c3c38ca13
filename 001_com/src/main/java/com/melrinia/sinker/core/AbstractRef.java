/*
 * Base for reference records whose field values are read by field name or by field id. Subclasses
 * supply the string and typed lookups, and getIntValue builds on the string form. The record type
 * comes from the Ref annotation on the concrete class and is cached. The package-local helpers
 * pass that type to RefInformator.REF_INFORMATOR to reach the content meta and its fields.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.thesaurus.IRef;
import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefInformator;

public abstract class AbstractRef extends JeevesOrm implements IRef {

    private transient String type;

    public String getType() {
        // The type is read once per instance and kept in a transient field, so it is not
        // serialized. A concrete class with no Ref annotation gets a null ann here.
        if (type == null) {
            Ref ann = getClass().getAnnotation(Ref.class);
            type = ann.type();
        }
        return type;
    }

    //публичный интерфейс

    /**
     * Вернуть значение поля типа int
     * @param fieldName - имя поля
     * @return Integer - значение поля или null
     */
    public Integer getIntValue(String fieldName) {
       String value = getStringValue(fieldName);
       // Null and empty text both give null. Text that is not a plain integer, such as "1.5",
       // makes parseInt throw NumberFormatException.
       if (value!=null && !value.isEmpty()) {
           return Integer.parseInt(value);
       }
       else {
           return null;
       }
    }

    public abstract String getStringValue(String fieldName);

    public abstract String getStringValue(int fieldId);

    public abstract <T> T getValue(int fieldId);

    public abstract <T> T getValue(String fieldName);

    //package-local

    ContentMeta getContentMeta() {
        return RefInformator.REF_INFORMATOR.getRefMeta(getType());
    }

    ContentField getField(String fieldName) {
        ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(getType());
        return meta.getField(fieldName);
    }

    ContentField getField(int fieldId) {
        ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(getType());
        return meta.getField(fieldId);
    }

}
