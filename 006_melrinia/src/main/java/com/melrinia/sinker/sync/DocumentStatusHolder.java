/*
 * Pairs a persistent document with its replication status in one mutable holder. Both fields start
 * null and change only through their setters.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

class DocumentStatusHolder {
    private PersistentDocument document;
    private ReplicationStatus status;

    public PersistentDocument getDocument() {
        return document;
    }

    public void setDocument(final PersistentDocument document) {
        this.document = document;
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    public void setStatus(final ReplicationStatus status) {
        this.status = status;
    }
}
