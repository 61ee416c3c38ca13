package com.melrinia.pc_banking.engine;

import com.melrinia.util.XmlElement;

/**
 * Hands out request ids 0, 1, 2, ... per instance; the counter is not synchronized and is never
 * reset.
 */
public class RequestFactory {
    private int reqId = 0;

    /**
     * Возвращает XmlElement, описываюший следующий запрос и выставляет ему порядковый id
     *
     * @return XmlElement, описываюший следующий запрос
     */
    public XmlElement makeNextRequest() {
        XmlElement xml = new XmlElement("requ");
        xml.setIntAttribute("id", reqId++);
        return xml;
    }
}
