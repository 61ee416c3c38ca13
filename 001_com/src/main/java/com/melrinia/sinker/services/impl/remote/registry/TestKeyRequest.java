/*
 * Carries the key id, message and signature of a test key, each marked NotNull, and renames them
 * for use as map entries. Unlike ClientInfoRequest, these fields have no QueryParam annotations.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.HashMap;
import java.util.Map;

public class TestKeyRequest {

    @NotNull(message = "Отсутствует параметр: keyId")
    private String keyId;

    @NotNull(message = "Отсутствует параметр: message")
    private String message;

    @NotNull(message = "Отсутствует параметр: signature")
    private String signature;

    public String getKeyId() {
        return keyId;
    }

    public String getMessage() {
        return message;
    }

    public String getSignature() {
        return signature;
    }

    public void setKeyId(final String keyId) {
        this.keyId = keyId;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    /**
     * Returns a new map on each call, with every key prefixed by "testKey". The key id is stored
     * as testKeyIdentificator. A field that was never set becomes a null value.
     */
    public Map<String, String> toMap() {
        final Map<String, String> params = new HashMap<>();
        params.put("testKeyIdentificator", this.keyId);
        params.put("testKeyMessage", this.message);
        params.put("testKeySignature", this.signature);
        return params;
    }
}
