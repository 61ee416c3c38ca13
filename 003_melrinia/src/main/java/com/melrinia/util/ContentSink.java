/*
 * Declares a SyncListener that reports whether attributes or values are present and writes object
 * fields or content.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

public interface ContentSink extends SyncListener {
    public boolean hasAttribute(String attributeName);

    public boolean hasValue(String attributeValue);

    public void writeField(Object object, String fieldName);
    
    public void writeContent(DefaultContent content, String method, String param);
}
