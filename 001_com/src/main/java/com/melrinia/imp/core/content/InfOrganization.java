package com.melrinia.imp.core.content;

import java.io.Serializable;

/**
 * Организация (клиент) для импорта: идентификатор и наименование.
 */
public class InfOrganization implements Serializable {
    private final Long id;
    private final String name;

    public InfOrganization(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
