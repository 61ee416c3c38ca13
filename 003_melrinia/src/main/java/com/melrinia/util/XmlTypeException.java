package com.melrinia.util;

/**
 * Thrown by XmlElement when the XML text it reads is malformed.
 */
public class XmlTypeException extends RuntimeException {
    public XmlTypeException(String msg) {
        super(msg);
    }
}
