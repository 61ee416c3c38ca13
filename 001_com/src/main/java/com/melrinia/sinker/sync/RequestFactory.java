package com.melrinia.sinker.sync;

import com.melrinia.util.xml.XMLElement;

/**
 * Hands out request ids 0, 1, 2, ... per instance; the counter is not synchronized and is never
 * reset.
 */
public class RequestFactory {
    private int reqId = 0;

    /**
     * Возвращает XMLElement, описываюший следующий запрос и выставляет ему порядковый id
     *
     * @return XMLElement, описываюший следующий запрос
     */
    public XMLElement makeNextRequest() {
        XMLElement xml = new XMLElement("requ");
        xml.setIntAttribute("id", reqId++);
        return xml;
    }
}
