package com.melrinia.sinker.services.impl.reference;

/**
 * Alias under which a requested reference field is returned.
 */
public class FieldNameMapping {

    private String key;
    private String alias;

    public String getKey() {
        return key;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return key + "->" + alias;
    }
}
