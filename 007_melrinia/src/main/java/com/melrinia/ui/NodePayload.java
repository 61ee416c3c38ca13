package com.melrinia.ui;

/**
 * The message of a section or document row of the import dialog, shown as its own details row.
 */
class NodePayload {
    private final String payload;

    final ImportDialog owner;

    NodePayload(ImportDialog owner, String payload) {
        this.owner = owner;
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public String toString() {
        return payload;
    }
}
