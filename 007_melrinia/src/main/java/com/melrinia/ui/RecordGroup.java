/*
 * Pairs a header of key-value content with a Vector of rows; the getters return the same objects
 * that were passed in.
 */
package com.melrinia.ui;

import java.util.Vector;

public class RecordGroup {

    private KeyValueContent header;
    private Vector rows;

    public RecordGroup(KeyValueContent header, Vector rows) {
        this.header = header;
        this.rows = rows;
    }

    public Vector getRows() {
        return rows;
    }

    public KeyValueContent getHeader() {
        return header;
    }
}
