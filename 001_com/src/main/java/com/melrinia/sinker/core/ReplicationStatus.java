/*
 * ORM record pairing a boxed document id with a status string.
 */
package com.melrinia.sinker.core;

/**
 * ReplicationStatus - статус репликации документа.
 */

public class ReplicationStatus extends JeevesOrm {

    public Long doc_id;
    public String status;

    public ReplicationStatus() {
    }

    /**
     * Either argument may be null; both are stored as given.
     */
    public ReplicationStatus(Long doc_id, String status) {
        this.doc_id = doc_id;
        this.status = status;
    }

    /**
     * Output looks like ReplicationStatus [doc_id=5;status=X], with null fields printed as null.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("ReplicationStatus ");
        sb.append("[");
        sb.append("doc_id=").append(this.doc_id).append(";");
        sb.append("status=").append(this.status);
        sb.append("]");

        return sb.toString();
    }
}
