/*
 * Pairs a fixed name with the ImportPanel that owns it; both are set only at construction.
 */
package com.melrinia.ui;

public class ImportItem {

    private final String name;
    final ImportPanel owner;

    public ImportItem( ImportPanel owner, String name )
    {
        this.owner = owner;
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
