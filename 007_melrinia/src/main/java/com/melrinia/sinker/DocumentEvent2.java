package com.melrinia.sinker;

/**
 * The document a synchronisation message is about (its type, id and the client it belongs to),
 * attached to an ActionResult so the report panel can open it with show-document.
 */
public class DocumentEvent2 {

    private final String documentClass;
    private final String documentId;
    private final String documentState;

    public DocumentEvent2(String documentClass, String documentId, String documentState) {
        this.documentClass = documentClass;
        this.documentId = documentId;
        this.documentState = documentState;
    }

    public String getDocumentClass() {
        return documentClass;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getDocumentState() {
        return documentState;
    }
}
