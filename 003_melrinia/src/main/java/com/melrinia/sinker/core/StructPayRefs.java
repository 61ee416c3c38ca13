package com.melrinia.sinker.core;

/**
 * One entry of a structured payment reference: the reference name, the entry's id at the bank and
 * its field values.
 */
public class StructPayRefs {
    public String name;
    public long externalId;
    public Object[] content;
}
