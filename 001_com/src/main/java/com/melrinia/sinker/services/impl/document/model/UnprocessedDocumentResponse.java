/*
 * Immutable count of unprocessed documents for one document type.
 */
package com.melrinia.sinker.services.impl.document.model;

public class UnprocessedDocumentResponse {

    private final String docType;
    private final int count;

    public UnprocessedDocumentResponse(String docType, int count) {
        this.docType = docType;
        this.count = count;
    }

    public String getDocType() {
        return docType;
    }

    public int getCount() {
        return count;
    }
}
