/*
 * Immutable outcome of signing one document: its id, a SUCCESS or ERROR code, the resulting
 * document Status and an optional error message. There is a single constructor, so callers pass
 * every field, using null where a field does not apply.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.sinker.core.document.Status;

public class SignDocumentResult {

    private final long docId;
    private final SignCode code;
    private final Status statusCode;
    private final String errorMessage;

    public SignDocumentResult(long docId, SignCode code, Status statusCode, String errorMessage) {
        this.docId = docId;
        this.code = code;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public long getDocId() {
        return docId;
    }

    public SignCode getCode() {
        return code;
    }

    public Status getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public enum SignCode {
        SUCCESS, ERROR
    }
}
