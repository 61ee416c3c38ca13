package com.melrinia.ui;

/**
 * A date comparison: the value keeps its text (dd.MM.yyyy) and is written as a quoted date
 * literal, e.g. content.0>='01.01.2024'; a null value gives content.0==null.
 */
final class DateCondition extends QueryExpression {
    private int operator;
    private String field;
    private String value;

    /** Supported operators: ==, !=, >, >=, <, <=. */
    DateCondition(String field, int operator, String value) throws DocumentQueryException {
        switch (operator) {
            case ConditionOperators.EQUAL:
            case ConditionOperators.NOT_EQUAL:
            case ConditionOperators.GREATER:
            case ConditionOperators.GREATER_OR_EQUAL:
            case ConditionOperators.LESS:
            case ConditionOperators.LESS_OR_EQUAL:
                this.operator = operator;
                this.field = field;
                this.value = value;
                return;
            default:
                throw new DocumentQueryException("query.date.wrongoper");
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
        sb.append(value == null ? "null" : '\'' + value + '\'');
        return sb.toString();
    }
}
