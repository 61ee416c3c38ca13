package com.melrinia.ibank.print.document.data;

/**
 * Имя поля документа и его значение.
 */
public class InfFieldPair {
    private final String fieldName;
    private final String fieldValue;

    public InfFieldPair(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
