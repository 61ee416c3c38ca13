package com.melrinia.ui;

import java.math.BigDecimal;

/**
 * A number comparison: the value is read as a BigDecimal, e.g. content.3>=10; a null value gives
 * content.3==null.
 */
final class NumericCondition extends QueryExpression {
    private int operator;
    private String field;
    private BigDecimal value;

    /** Supported operators: ==, !=, >, >=, <, <=. */
    NumericCondition(String field, int operator, String value) throws DocumentQueryException {
        switch (operator) {
            case ConditionOperators.EQUAL:
            case ConditionOperators.NOT_EQUAL:
            case ConditionOperators.GREATER:
            case ConditionOperators.GREATER_OR_EQUAL:
            case ConditionOperators.LESS:
            case ConditionOperators.LESS_OR_EQUAL:
                break;
            default:
                throw new DocumentQueryException("query.number.wrongoper");
        }
        this.operator = operator;
        this.field = field;
        if (value != null) {
            this.value = new BigDecimal(value);
        }
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(field);
        sb.append(ConditionOperators.getSymbol(operator));
        sb.append(value);
        return sb.toString();
    }
}
