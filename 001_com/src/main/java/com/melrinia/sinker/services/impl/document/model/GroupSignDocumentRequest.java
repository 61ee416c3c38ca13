/*
 * Signature data plus the id of the document it applies to; the id has no setter.
 */
package com.melrinia.sinker.services.impl.document.model;

public class GroupSignDocumentRequest extends SignDocumentRequest {

    private long docId;

    public long getDocId() {
        return docId;
    }
}
