/*
 * Attachment sent with a save request: its type, its name and its content as a loose key-value
 * map, all read-only.
 */
package com.melrinia.sinker.services.impl.document.model;

import java.util.Map;

public class SaveAttachRequest {
    private String attachType;
    private String attachName;
    private Map<String, Object> content;

    public String getAttachType() {
        return attachType;
    }

    public String getAttachName() {
        return attachName;
    }

    public Map<String, Object> getContent() {
        return content;
    }
}
