/*
 * Pairs an entity name with the raw bytes of a print form.
 */
package com.melrinia.sinker.core;

public class CustomPrintForm {
    
    public String entityName;
    public byte[] printData;
}
