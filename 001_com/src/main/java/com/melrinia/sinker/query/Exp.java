package com.melrinia.sinker.query;

/**
 * One condition of a translated query: the database field name, the operator and the value
 * (a String without its quotes, a BigDecimal, or null).
 */
public class Exp {
    private final String name;
    private final String operator;
    private final Object value;

    Exp(String name, String operator, Object value) {
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }
}
