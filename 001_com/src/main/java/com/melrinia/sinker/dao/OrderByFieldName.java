package com.melrinia.sinker.dao;

/**
 * A sort field given by name together with its direction text.
 */
public class OrderByFieldName {
    private final String fieldName;
    private final String direction;

    public OrderByFieldName(String fieldName, String direction) {
        this.fieldName = fieldName;
        this.direction = direction;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDirection() {
        return direction;
    }

}
