/*
 * Implements a case-insensitive "ends with" test on one field path. setArgument accepts only a
 * non-null String, stores it upper-cased and marks the condition ready, and prepare throws unless
 * that has happened. matches reads the value at the path from the node, upper-cases it and tests
 * the suffix.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

final class EndsWithCondition extends Condition {
    private FieldPath property;
    private String valueUpper;
    private boolean prepared = false;

    /**
     * Only operator code 13 is accepted, so a mismatched operator fails when the condition is
     * built rather than when it is evaluated.
     */
    EndsWithCondition(FieldPath property, int op)
            throws DocSyncException {
        if (op != 13)
            throw new DocSyncException("Illegal condition: " + op);
        this.property = property;
    }

    /**
     * @param value String suffix, compared case-insensitively
     */
    void setArgument(ObjectQuery target, Object value) throws DocSyncException {
        if (value == null)
            throw new DocSyncException("endsWith can not be used with NULL");
        if (value.getClass() != ValueCodec.STRING)
            throw new DocSyncException("Parameter type must be String");
        // Upper-casing once here means matches only has to upper-case the visited value: a suffix
        // "Doc" is stored as "DOC", and "mydoc" becomes "MYDOC", which ends with it.
        valueUpper = ((String) value).toUpperCase();
        prepared = true;
    }

    void prepare() {
        if (!prepared)
            throw new ChainedException2("String example not prepared");
    }

    boolean matches(DataNode visitor) {
        Object obj = visitor.getPath(property);
        // A missing or non-String value, including null, yields false instead of an exception.
        if (!(obj instanceof String))
            return false;
        String value = ((String) obj).toUpperCase();
        return value.endsWith(this.valueUpper);
    }

    int precedence() {
        return 2;
    }

    void apply(DataNode visitor) {
        visitor.putPath(property);
    }

    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(property);
        buff.append(" endsWith ");
        // The text shows the upper-cased suffix, not the argument as it was passed.
        buff.append('"').append(valueUpper).append('"');
        return buff.toString();
    }
}
