package com.melrinia.util;

/**
 * Kind of a document field's value, as its formatter names it.
 */
public enum ValueType {
    INTEGER, REAL, DATE, LIST, STRING
}
