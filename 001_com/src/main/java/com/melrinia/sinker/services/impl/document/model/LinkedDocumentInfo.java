/*
 * Type and id of a document linked to a saved one, both kept as strings and read-only.
 */
package com.melrinia.sinker.services.impl.document.model;

public class LinkedDocumentInfo {
    private String docType;
    private String docId;

    public String getDocType() {
        return docType;
    }

    public String getDocId() {
        return docId;
    }
}
