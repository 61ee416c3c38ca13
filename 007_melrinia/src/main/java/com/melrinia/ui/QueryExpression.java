package com.melrinia.ui;

/**
 * One comparison read by DateRangeFilter: the field it tests and the value it compares with.
 * toString gives the comparison in ObjectQuery's syntax. String and date comparisons name the
 * pair getField/getValue, the IN list getFieldName/getValues; each answers through the other.
 */
public abstract class QueryExpression {

    public String getField() {
        return getFieldName();
    }

    public Object getValue() {
        return getValues();
    }

    public String getFieldName() {
        return null;
    }

    public Object getValues() {
        return null;
    }
}
