/*
 * Immutable pair of a field id and a sort direction string, set once in the constructor.
 */
package com.melrinia.sinker.dao;

public class OrderByFieldId {
    private final int fieldId;
    private final String direction;

    public OrderByFieldId(int fieldId, String direction) {
        this.fieldId = fieldId;
        this.direction = direction;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getDirection() {
        return direction;
    }

}
