/*
 * Read-only request model holding a field's name, alias and nullable id; with no setters, it is
 * filled only through reflection.
 */
package com.melrinia.sinker.services.impl.document;

public class FieldInfoRequest {
    private String name;
    private String alias;
    private Integer id;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getId() {
        return id;
    }
}
