package com.melrinia.ui;

// фабрика запросов с последовательно растущим идентификатором
public class RequestFactory {
    private int nextId;

    public RequestFactory() {
        nextId = 0;
    }

    /**
     * Ids start at 0 and increase by one per request.
     */
    public XmlElement3 newRequest() {
        XmlElement3 request = new XmlElement3("requ");
        request.setAttribute("id", nextId++);

        return request;
    }
}
