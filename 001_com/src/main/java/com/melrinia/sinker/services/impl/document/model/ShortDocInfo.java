/*
 * Immutable pair of a pattern string and an array of field names. The array is stored and returned
 * without copying, so holders share it.
 */
package com.melrinia.sinker.services.impl.document.model;

public class ShortDocInfo {

    private final String   pattern;
    private final String[] fields;

    public ShortDocInfo(String pattern, String[] fields) {
        this.pattern = pattern;
        this.fields = fields;
    }

    public String getPattern() {
        return pattern;
    }

    public String[] getFields() {
        return fields;
    }
}
