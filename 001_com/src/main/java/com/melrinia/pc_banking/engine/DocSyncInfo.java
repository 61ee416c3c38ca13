/*
 * Pairs a persistent document with its replication status so the two travel together, for instance
 * into DocSyncInfoSorter, which orders such pairs by the document's type.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

class DocSyncInfo
{
    private PersistentDocument document;
    private ReplicationStatus replicationStatus;

    public PersistentDocument getDocument()
    {
        return document;
    }

    public void setDocument(PersistentDocument document)
    {
        this.document = document;
    }

    public ReplicationStatus getReplicationStatus()
    {
        return replicationStatus;
    }

    public void setReplicationStatus(ReplicationStatus linkType)
    {
        this.replicationStatus = linkType;
    }
}
