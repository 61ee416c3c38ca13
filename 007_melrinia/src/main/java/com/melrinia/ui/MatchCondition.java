/*
 * A condition that accepts a record when a Filter, supplied as the query parameter, matches the
 * operand's value. Calls must go constructor, then storeValue, then open or isAccepted; open
 * rejects a condition whose Filter was never stored.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

final class MatchCondition extends AbstractRecordWriter {
    private boolean matcherSet = false;
    private FieldPath operand;
    private Filter matcher;

    /**
     * Only ComparisonOperator.MATCH is allowed; any other operator throws ChainedException.
     */
    MatchCondition(FieldPath operand, ComparisonOperator operator) throws ChainedException {
        if (operator != ComparisonOperator.MATCH) {
            throw new ChainedException("Illegal condition: " + operator);
        } else {
            this.operand = operand;
        }
    }

    @Override
    boolean isAccepted(ConditionVisitor visitor) {
        Object value = visitor.getValue(this.operand);
        return this.matcher.matches(value);
    }

    @Override
    void open() throws ChainedException {
        if (!this.matcherSet) {
            throw new ChainedRuntimeException("IMatcher not prepared");
        }
    }

    @Override
    void storeValue(ObjectQuery query, Object value) throws ChainedException {
        if (value == null) {
            throw new ChainedException("Matcher can't be NULL");
        } else if (!(value instanceof Filter)) {
            throw new ChainedException("Parameter must implement IMatcher interface");
        } else {
            this.matcher = (Filter) value;
            this.matcherSet = true;
        }
    }

    @Override
    void add(ConditionVisitor visitor) {
        visitor.addField(this.operand);
    }

    @Override
    int size() {
        return 2;
    }

    @Override
    public String toString() {
        return this.operand + " match {" + this.matcher + "}";
    }
}
