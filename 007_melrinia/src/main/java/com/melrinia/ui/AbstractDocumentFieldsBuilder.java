/*
 * Builds a map of printable field values from a document. The full name and the ID card serial
 * plus number are always set first. Then each name listed by the subclass is found by position
 * among the record's converted values and stored under that name.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDocumentFieldsBuilder {

    public Map buildFields(DocumentContent content) {

        Map fields = new HashMap();
        // Missing parts become empty strings and trim removes only the outer spaces. A missing
        // first name between the other two parts therefore leaves a double space.
        fields.put("FIO", (StringUtils.nullToEmpty(content.getValueByName("LAST_NAME"))
                + " "
                + StringUtils.nullToEmpty(content.getValueByName("FIRST_NAME"))
                + " "
                + StringUtils.nullToEmpty(content.getValueByName("PATRONYMIC"))).trim());
        fields.put("IDCARD_NUM_AND_SERIAL", (StringUtils.nullToEmpty(content.getValueByName("IDCARD_SERIAL"))
                + " " + StringUtils.nullToEmpty(content.getValueByName("IDCARD_NUMBER"))).trim());

        Object[] fieldValues = RecordConverter.toObjects(content);

        // A subclass name equal to FIO or IDCARD_NUM_AND_SERIAL overwrites the combined value put
        // above.
        for (String fieldName : getFieldNames()) {
            fields.put(fieldName, findFieldValue(fieldValues, content, fieldName));
        }

        return fields;
    }

    public Object findFieldValue(Object[] fieldValues, DocumentContent content, String fieldName) {

        // This is a linear search: each index is turned into a string to ask the content for that
        // column's name, and the first match is converted. A name that no index matches throws,
        // which aborts buildFields.
        for (int i = 0; i < fieldValues.length; i++) {
            String currentFieldName = content.getFieldNameByIdx(String.valueOf(i));
            if (fieldName.equals(currentFieldName)) {
                return DocumentHistoryUtils.convertFieldValue(content, currentFieldName, fieldValues[i]);
            }
        }
        throw new IllegalArgumentException("Поле " + fieldName + " не найдено");
    }

    protected abstract String[] getFieldNames();
}
