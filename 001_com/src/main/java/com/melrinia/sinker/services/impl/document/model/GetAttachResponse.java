package com.melrinia.sinker.services.impl.document.model;

import java.util.Map;

/**
 * Attachment of a document given as its type and its field values.
 */
public class GetAttachResponse {

    private final String type;
    private final Map<String, Object> attach;

    public GetAttachResponse(String type, Map<String, Object> attach) {
        this.type = type;
        this.attach = attach;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getAttach() {
        return attach;
    }
}
