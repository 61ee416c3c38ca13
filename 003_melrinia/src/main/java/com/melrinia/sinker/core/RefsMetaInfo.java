/*
 * Wraps one public Table field, refs, with no methods of its own.
 */
package com.melrinia.sinker.core;

public class RefsMetaInfo {
    public Table refs;
}
