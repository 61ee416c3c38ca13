/*
 * Holds one doc_id/status row read through DatabaseSession. It also offers a static check that
 * stops work on a document while that document's status row reads change_status, by throwing
 * WaitCommitException so that the caller can wait for the commit.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.WaitCommitException;

public class ReplicationStatus {
    public Long doc_id;
    public String status;
    
    public ReplicationStatus() {
        super();
    }
    
    public ReplicationStatus(Long doc_id, String status) {
        this.doc_id = doc_id;
        this.status = status;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ReplicationStatus ");
        sb.append("[");
        sb.append("doc_id=").append(doc_id).append(";");
        sb.append("status=").append(status);
        sb.append("]");
        return sb.toString();
    }

    /*
     * Throws WaitCommitException while the document's status is still being changed.
     */
    public static void checkForReplicationState(DatabaseSession ds, Long extId)
    throws ChainedException, WaitCommitException
    {
        // Queries rows whose doc_id equals extId; setParameter(0, ...) fills the {0} placeholder.
        SortableObjectSet info= ds.query(
                new ObjectQuery(ReplicationStatus.class, "doc_id=={0}")
                .setParameter(0, extId));
        // Only a single matching row is checked; if there are no rows, or more than one, the
        // method returns without throwing.
        if(info.size()==1)
        {
            // The constant comes first in the equals call, so a null status simply fails to match.
            if ("change_status".equals(((ReplicationStatus)info.getObject(0)).status)){
                throw new WaitCommitException();
            }
        }
    }
}
