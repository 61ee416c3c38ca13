/*
 * Implements IFieldMetaSource with no metadata at all: isValid is false, field and formatter
 * lookups return null, and neither attachments nor drafts exist; only getStringValue reads real
 * data.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfField;

import java.text.Format;
import java.text.ParseException;
import java.util.Map;

public class EmptyFieldMetaSource implements IFieldMetaSource {
    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String getDocType() {
        return null;
    }

    /**
     * Returning null makes the inherited getFieldIdByFieldName yield -1, so
     * isFieldExistInDocumentMeta is false for every code.
     */
    @Override
    public InfField getFieldInfo(String fieldCode) {
        return null;
    }

    @Override
    public InfField getFieldInfoByMetaName(String fieldName) {
        return null;
    }

    @Override
    public Format getFormatter(InfField infField) throws ParseException {
        return null;
    }

    @Override
    public boolean hasAttachments() {
        return false;
    }

    @Override
    public boolean hasDrafts() {
        return false;
    }

    /**
     * Casts the raw map entry, so a missing key gives null and a non-String value throws
     * ClassCastException.
     */
    @Override
    public String getStringValue(Map<?, ?> values, String fieldCode) {
        return (String) values.get(fieldCode);
    }
}
