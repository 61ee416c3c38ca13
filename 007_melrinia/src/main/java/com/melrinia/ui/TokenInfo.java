/*
 * Serializable holder that pairs a name with its owning export status and a set of items. The item
 * set stays null until setItems is called.
 */
package com.melrinia.ui;

import java.io.Serializable;
import java.util.Set;

public class TokenInfo implements Serializable {

    private ExportStatus owner;

    private String name;

    private Set items;

    public TokenInfo(ExportStatus owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public ExportStatus getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public Set getItems() {
        return items;
    }

    public void setItems(Set items) {
        this.items = items;
    }
}
