package com.melrinia.sinker.web.protocol;

import java.util.List;
import java.util.Map;

/**
 * A list answer: its kind, a header of fields (strings, or objects for some reports) and the rows.
 */
public class ListResponse<T> {
    private ResponseType responseType;
    private Map header;
    private List<T> content;

    public ListResponse() {
    }

    public ListResponse(ResponseType responseType, Map header, List<T> content) {
        this.responseType = responseType;
        this.header = header;
        this.content = content;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public Map getHeader() {
        return header;
    }

    public void setHeader(Map header) {
        this.header = header;
    }

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }
}
