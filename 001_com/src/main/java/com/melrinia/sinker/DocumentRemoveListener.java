package com.melrinia.sinker;

/**
 * Callback receiving the type of a document that was removed.
 */
public interface DocumentRemoveListener {
    
    void documentRemoved(String docType);
}
