/*
 * Declares one callback method that receives a document type as a string.
 */
package com.melrinia.pc_banking.engine;

public interface DocumentRemoveListener {
    
    void documentRemoved(String docType);
}
