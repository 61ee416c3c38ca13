/*
 * Declares a public interface with no methods.
 */
package com.melrinia.util;

public interface ReservedMarker {
}
