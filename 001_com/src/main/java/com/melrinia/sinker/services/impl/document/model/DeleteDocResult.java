/*
 * Immutable outcome of removing one document: its id, a SUCCESS or ERROR code, and an optional
 * error message.
 */
package com.melrinia.sinker.services.impl.document.model;

public class DeleteDocResult {

    private final long       docId;
    private final RemovalCode code;
    private final String     errorMessage;

    public DeleteDocResult(long docId, RemovalCode code) {
        // The two-argument form leaves errorMessage null.
        this(docId, code, null);
    }

    public DeleteDocResult(long docId, RemovalCode code, String errorMessage) {
        this.docId = docId;
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public long getDocId() {
        return docId;
    }

    public RemovalCode getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public enum RemovalCode {
        SUCCESS, ERROR
    }
}
