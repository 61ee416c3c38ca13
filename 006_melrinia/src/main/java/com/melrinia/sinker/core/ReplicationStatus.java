/*
 * Pairs a document id with a replication status string. It also offers a check that queries a
 * DocStorage for the status records of one document and signals, by throwing, when that document
 * is in the change_status state.
 */
package com.melrinia.sinker.core;

import com.melrinia.support.DocStorage;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocResult;
import com.melrinia.support.ProcessingException;
import com.melrinia.sinker.StatusChangeException;

public class ReplicationStatus {
    
    public Long doc_id;
    public String status;

    public ReplicationStatus() {
    }    
    
    public ReplicationStatus(Long doc_id, String status) {
        this.doc_id = doc_id;
        this.status = status;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ReplicationStatus ");
        buf.append("[");
        buf.append("doc_id=").append(doc_id).append(";");
        buf.append("status=").append(status);
        buf.append("]");
        return buf.toString();
    }
    
    public static void checkForReplicationState(DocStorage store, Long docId) throws ProcessingException, StatusChangeException {
        DocQuery query = new DocQuery(ReplicationStatus.class, "doc_id=={0}").setParam(0, docId);
        DocResult dr = store.query(query);
        
        // Throws only when exactly one record matches and its status equals change_status. Zero
        // matches, several matches or any other status return normally.
        if ((dr.size() == 1) && ("change_status".equals(((ReplicationStatus) dr.get(0)).status))) {
            throw new StatusChangeException();
        }
    }
    
    
}
