package com.melrinia.sinker.services.impl.reference;

import java.util.Map;

/**
 * A reference book entry to save: its id (none for a new entry) and its field values.
 */
public class SaveReferenceRequest {

    private String topicId;
    private Map<String, String> content;

    public String getTopicId() {
        return topicId;
    }

    public Map<String, String> getContent() {
        return content;
    }
}
