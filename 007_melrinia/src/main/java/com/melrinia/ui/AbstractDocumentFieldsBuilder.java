package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDocumentFieldsBuilder {

    public Map buildFields(DocumentContent content) {

        Map fields = new HashMap();
        fields.put("FIO", (StringUtils.nullToEmpty(content.getField("LAST_NAME"))
                + " "
                + StringUtils.nullToEmpty(content.getField("FIRST_NAME"))
                + " "
                + StringUtils.nullToEmpty(content.getField("PATRONYMIC"))).trim());
        fields.put("IDCARD_NUM_AND_SERIAL", (StringUtils.nullToEmpty(content.getField("IDCARD_SERIAL"))
                + " " + StringUtils.nullToEmpty(content.getField("IDCARD_NUMBER"))).trim());

        Object[] fieldValues = RecordConverter.toObjects(content);

        for (String fieldName : getFieldNames()) {
            fields.put(fieldName, findFieldValue(fieldValues, content, fieldName));
        }

        return fields;
    }

    public Object findFieldValue(Object[] fieldValues, DocumentContent content, String fieldName) {

        for (int i = 0; i < fieldValues.length; i++) {
            String currentFieldName = content.getFieldName(String.valueOf(i));
            if (fieldName.equals(currentFieldName)) {
                return DocumentHistoryUtils.convertFieldValue(content, currentFieldName, fieldValues[i]);
            }
        }
        throw new IllegalArgumentException("Поле " + fieldName + " не найдено");
    }

    protected abstract String[] getFieldNames();
}
