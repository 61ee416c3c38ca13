package com.melrinia.sinker.web.protocol;

import java.util.Map;

/**
 * A single answer: its kind, a header of string fields (code, msg, ...) and the content.
 */
public class SimpleResponse<T> {
    private ResponseType responseType;
    private Map<String, String> header;
    private T content;

    public SimpleResponse() {
    }

    public SimpleResponse(ResponseType responseType, T content) {
        this.responseType = responseType;
        this.content = content;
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

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}
