/*
 * Holds the three parts of a signed client-info request (key id, message and signature), each
 * bound from the query parameter of the same name and marked NotNull. It also repackages them into
 * a string map under the keys a registry query reads.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.HashMap;
import java.util.Map;

public class ClientInfoRequest {

    @NotNull(message = "Отсутствует параметр: keyId")
    @QueryParam("keyId")
    private String keyId;

    @NotNull(message = "Отсутствует параметр: message")
    @QueryParam("message")
    private String message;

    @NotNull(message = "Отсутствует параметр: signature")
    @QueryParam("signature")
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
     * Builds a new mutable map on each call. The key id goes out under "identificator", not
     * "keyId", while message and signature keep their names. A field that was never set becomes a
     * null value, which HashMap accepts.
     */
    public Map<String, String> toMap() {
        final Map<String, String> params = new HashMap<>();
        params.put("identificator", this.keyId);
        params.put("message", this.message);
        params.put("signature", this.signature);
        return params;
    }
}
