/*
 * Reads display text, type name, attribute presence or emptiness, and named relations from untyped
 * node objects; the attribute and relation checks may throw IOException.
 */
package com.melrinia.support;

import java.io.IOException;

public interface NodeAccessor {
    String getDisplayText(Object node);

    String getTypeName(Object node);

    boolean hasAttribute(Object node, String name)
        throws IOException;

    boolean isAttributeEmpty(Object node, String name)
        throws IOException;

    boolean hasRelation(Object node, Object other, String name)
        throws IOException;
}
