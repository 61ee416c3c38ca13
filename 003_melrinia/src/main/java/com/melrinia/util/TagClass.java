package com.melrinia.util;

/**
 * The form of an ASN.1 element: primitive content or constructed of nested elements.
 */
public enum TagClass {
    PRIMITIVE,
    CONSTRUCTED
}
