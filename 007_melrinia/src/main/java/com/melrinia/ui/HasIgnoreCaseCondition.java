/*
 * Implements a case-insensitive substring test on one record field. The constructor accepts only
 * HAS_IGNORE_CASE, and storeValue must supply a non-null String before open succeeds. isAccepted
 * then checks each field value against the stored upper-cased text.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

final class HasIgnoreCaseCondition extends AbstractRecordWriter {

    private FieldPath field;

    private String upperValue;

    private boolean prepared = false;

    HasIgnoreCaseCondition(FieldPath field, ComparisonOperator operator) throws ChainedException {
        if (operator != ComparisonOperator.HAS_IGNORE_CASE) {
            throw new ChainedException("Illegal condition: " + operator);
        }
        this.field = field;
    }

    void storeValue(ObjectQuery query, Object value) throws ChainedException {
        if (value == null) {
            throw new ChainedException("hasIgnoreCase can not be used with NULL");
        } else if (value.getClass() != QueryRoot.STRING_CLASS){
            throw new ChainedException("Parameter type must be String");
        }  else {
            // Upper-casing once here leaves isAccepted to convert only the field value; for
            // example "abc" is stored as "ABC" and matches a field "xAbCy" through "XABCY".
            upperValue = ((String)value).toUpperCase();
            prepared = true;
        }
    }

    void open() throws ChainedException {
        if (!prepared) {
            throw new PreparationException("String example not prepared");
        }
    }

    boolean isAccepted(ConditionVisitor validator) {
        Object val = validator.getValue(field);
        // Null and non-String field values are rejected outright.
        return val instanceof String && ((String)val).toUpperCase().contains(upperValue);
    }

    int size() {
        return 2;
    }

    void add(ConditionVisitor visitor) {
        visitor.visitField(field);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(field);
        sb.append(" hasIgnoreCase ");
        sb.append('"').append(upperValue).append('"');
        return sb.toString();
    }

}
