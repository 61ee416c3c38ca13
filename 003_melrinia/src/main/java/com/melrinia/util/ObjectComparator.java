/*
 * A single two-object comparison method returning an int.
 */
package com.melrinia.util;

public interface ObjectComparator {
    int compare(Object obj1, Object obj2);
}
