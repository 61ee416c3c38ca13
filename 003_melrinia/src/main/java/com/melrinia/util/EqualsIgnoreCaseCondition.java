package com.melrinia.util;

import com.melrinia.ui.FieldPath;

/**
 * Case-insensitive equality: a field matches when it is a String equal to the example, ignoring
 * case.
 */
final class EqualsIgnoreCaseCondition extends Condition {
    private FieldPath field;
    private String example;
    private boolean prepared = false;

    EqualsIgnoreCaseCondition(FieldPath field, int op) throws DocSyncException {
        if (op != 11)
            throw new DocSyncException("Illegal condition: " + op);
        this.field = field;
    }

    void setArgument(ObjectQuery query, Object value) throws DocSyncException {
        if (value == null)
            throw new DocSyncException("equalsIgnoreCase can not be used with NULL");
        if (value.getClass() != ValueCodec.STRING)
            throw new DocSyncException("Parameter type must be String");
        example = (String) value;
        prepared = true;
    }

    void prepare() {
        if (!prepared)
            throw new ChainedException2("String example not prepared");
    }

    boolean matches(DataNode node) {
        Object value = node.getPath(field);
        return value instanceof String && ((String) value).equalsIgnoreCase(example);
    }

    int precedence() {
        return 2;
    }

    void apply(DataNode node) {
        node.putPath(field);
    }

    public String toString() {
        return field + " equalsIgnoreCase \"" + example + "\"";
    }
}
