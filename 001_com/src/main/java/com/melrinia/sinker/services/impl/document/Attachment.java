package com.melrinia.sinker.services.impl.document;

/**
 * Attachment of a document as the page lists it: id, file name, size and type.
 */
public class Attachment {
    private final String id;
    private final String name;
    private final int size;
    private final String type;

    public Attachment(String id, String name, int size, String type) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.type = type;
    }
}
