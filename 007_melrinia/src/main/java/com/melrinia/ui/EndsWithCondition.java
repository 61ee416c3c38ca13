package com.melrinia.ui;

import com.melrinia.util.ChainedException;

final class EndsWithCondition extends AbstractRecordWriter {
    private FieldPath property;
    private String valueUpper;
    private boolean prepared = false;

    EndsWithCondition(FieldPath property, ComparisonOperator op)
            throws ChainedException {
        if (op != ComparisonOperator.ENDS_WITH)
            throw new ChainedException("Illegal condition: " + op);
        this.property = property;
    }

    /**
     * @param value String suffix, compared case-insensitively
     */
    void storeValue(ObjectQuery target, Object value) throws ChainedException {
        if (value == null)
            throw new ChainedException("endsWith can not be used with NULL");
        if (value.getClass() != QueryRoot.STRING_CLASS)
            throw new ChainedException("Parameter type must be String");
        valueUpper = ((String) value).toUpperCase();
        prepared = true;
    }

    /**
     * Evaluation must not start before a value is stored, either from a literal or by binding.
     */
    void open() throws ChainedException {
        if (!prepared)
            throw new NotPreparedException("String example not prepared");
    }

    boolean isAccepted(ConditionVisitor visitor) {
        Object obj = visitor.getFieldValue(property);
        // Non-String and null field values never match.
        if (!(obj instanceof String))
            return false;
        String value = ((String) obj).toUpperCase();
        return value.endsWith(this.valueUpper);
    }

    /**
     * Counts this condition as two elements, its field plus its value.
     */
    int size() {
        return 2;
    }

    void add(ConditionVisitor visitor) {
        visitor.visitField(property);
    }

    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append(property);
        buff.append(" endsWith ");
        buff.append('"').append(valueUpper).append('"');
        return buff.toString();
    }
}
