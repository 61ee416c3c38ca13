/*
 * Answers questions about arbitrary objects: their type and display names, instance checks against
 * a class name, and property lookup and assignment, with the checks able to throw IOException.
 */
package com.melrinia.util;

import java.io.IOException;

public interface TypeResolver {
    String getTypeName(Object obj);
    String getDisplayName(Object obj);
    boolean isInstanceOf(Object obj, String className) throws IOException;
    boolean hasProperty(Object obj, String propertyName) throws IOException;
    boolean setProperty(Object obj, Object property, String propertyName) throws IOException;
}
