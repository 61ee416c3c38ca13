/*
 * ORM record pairing an entity name with raw print-form bytes.
 */
package com.melrinia.sinker.core;

public class CustomPrintForm extends JeevesOrm {
    public String entityName;
    public byte[] printData;
}
