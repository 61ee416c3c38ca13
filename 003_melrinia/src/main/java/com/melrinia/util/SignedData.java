/*
 * Declares a single predicate that reports whether an int value is accepted.
 */
package com.melrinia.util;

interface SignedData {
    boolean accepts(int i);
}
