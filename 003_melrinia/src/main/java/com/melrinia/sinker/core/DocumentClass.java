/*
 * Holds a document name paired with its XML definition text.
 */
package com.melrinia.sinker.core;

public class DocumentClass {
    public String documentName;
    public String xmlDefinition;
}
