package com.melrinia.sinker.services.impl.reference;

import com.melrinia.sinker.web.protocol.Content;

import java.util.List;
import java.util.Map;

/**
 * Reference book page: a header (the total size) and the records.
 */
public class ThesaurusResponse {

    private Map<String, String> header;
    private List<Content> content;

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }
}
