package com.melrinia.sinker.web.protocol;

import java.util.List;
import java.util.Map;

/**
 * A list answer: its kind, a header of string fields and the rows.
 */
public class ListResponse<T> {
    private ResponseType responseType;
    private Map<String, String> header;
    private List<T> content;

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }
}
