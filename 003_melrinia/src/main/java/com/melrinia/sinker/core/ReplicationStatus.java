/*
 * Maps a per-document replication status row and lets callers wait on a pending change.
 * checkForReplicationState looks up the rows for a document and turns a lone change_status row
 * into a WaitCommitException.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.WaitCommitException;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

public class ReplicationStatus {
    public Long doc_id;
    public String status;

    public ReplicationStatus() { }

    public ReplicationStatus(Long doc_id, String status) {
        this.doc_id = doc_id;
        this.status = status;
    }

    @Override
    public String toString() {
        // Produces text such as "ReplicationStatus [doc_id=5;status=new]", with no space after the
        // semicolon.
        StringBuffer buf = new StringBuffer();
        buf.append("ReplicationStatus ");
        buf.append("[");
        buf.append("doc_id").append("=").append(doc_id).append(";");
        buf.append("status").append("=").append(status);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Throws WaitCommitException only when exactly one row for the document has status
     * "change_status". No row, several rows or any other status let the call return normally.
     */
    public static void checkForReplicationState(DatabaseConnection db, Long id)
            throws DocSyncException, WaitCommitException {
        // The {0} placeholder is bound to id through setParameter(0, id), so only rows whose
        // doc_id equals the given id are returned.
        SortableObjectSet result =
                db.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, id));
        // equals is called on the literal, so a null status fails the test instead of throwing.
        if (result.size() == 1 && "change_status".equals(((ReplicationStatus) result.getObject(0)).status))
            throw new WaitCommitException();
    }
}
