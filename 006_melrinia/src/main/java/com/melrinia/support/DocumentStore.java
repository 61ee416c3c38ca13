package com.melrinia.support;

import com.melrinia.document.DefaultContent;

/**
 * Extension of BaseStore for storing documents in a custom way
 */
public interface DocumentStore extends BaseStore {
    /**
     * Returns true if the store contains the given path
     */
    boolean containsKey(String path);

    // returns true if the document at the given key is writable
    boolean isWritable(String key);

    // sets the value at the given path
    void setValue(Object value, String path);

    /**
     * Store document content in custom way
     *
     * @param document document content
     * @param path document route
     * @param name document name
     */
    public void saveContent(DefaultContent document, String path, String name);
}
