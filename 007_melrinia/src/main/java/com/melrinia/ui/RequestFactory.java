/*
 * Creates requ XML elements whose id attribute comes from a counter kept per factory, so the first
 * request gets 0, the next 1, and so on.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

// фабрика запросов с последовательно растущим идентификатором
public class RequestFactory {
    private int nextId;

    public RequestFactory() {
        nextId = 0;
    }

    public XmlElement newRequest() {
        XmlElement request = new XmlElement("requ");
        request.setAttribute("id", nextId++);

        return request;
    }
}
