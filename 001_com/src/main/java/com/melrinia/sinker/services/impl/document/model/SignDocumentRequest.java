/*
 * Signature data for a document: the signature, its timestamp and the key id, all strings with
 * getters only.
 */
package com.melrinia.sinker.services.impl.document.model;

public class SignDocumentRequest {

    private String sign;
    private String timestamp;
    private String keyId;

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getKeyId() {
        return keyId;
    }
}
