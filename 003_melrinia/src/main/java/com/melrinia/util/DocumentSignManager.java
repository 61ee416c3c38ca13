/*
 * Undoes signing and deletion state on stored documents when a client request asks for it. Both
 * public paths record a new status in the document's "H" history attribute, save the document, and
 * then adjust or delete its ReplicationStatus rows; completeSigning also deletes its DocumentSign
 * rows. The sign-group bitmask is cleared either fully or only for the group of the requesting
 * key. The shared doc_id query is rebound to the current document before each delete through it.
 */
package com.melrinia.util;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SignHistoryEntry;
import com.melrinia.sinker.StatusMapper;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.sync.ClientRequestCache;

import java.util.Date;
import java.util.StringTokenizer;

class DocumentSignManager {
    private static final int DEFAULT_SIGN_GROUP = 1;
    private static final int ALT_SIGN_GROUP = 1003;
    /**
     * STATUS_SAVED is the status written when the last sign group is cleared from a document that
     * has no external ID.
     */
    private static final int STATUS_SAVED = 9000;
    private static final int STATUS_SIGN_PENDING = 9001;
    private static final int STATUS_DELETE_PENDING = 9002;
    private static final int STATUS_SIGN_ALT = 9003;
    private DatabaseConnection repository;
    private ClientRequestCache keyResolver;
    private final ObjectQuery query;

    DocumentSignManager(DatabaseConnection repository,
                        ClientRequestCache keyResolver) throws DocSyncException {
        this.repository = repository;
        this.keyResolver = keyResolver;
        this.query = new ObjectQuery(ReplicationStatus.class,
                "doc_id=={0}");
    }

    /**
     * Rolls the status back to the newest history status that is not delete-pending, saves the
     * document, then deletes every replication-status row for it.
     */
    void cancelLocalDeletion(String requestId, PersistentDocument doc,
                             long docId) throws DocSyncException {
        resetToLastStatus(doc, STATUS_DELETE_PENDING);
        repository.update(Long.valueOf(docId), doc);
        query.bindParameter(0, docId);
        repository.deleteByQuery(query);
        Handler.writeLog("Отменено локальное удаление документа по запросу: "
                + requestId);
    }

    void completeSigning(String requestId, PersistentDocument doc,
                         long docId) throws DocSyncException {
        int currentStatus = STATUS_SIGN_PENDING;
        int signGroup = DEFAULT_SIGN_GROUP;
        String docType = doc.getType();
        // These two agreement types use the alternative pending status and sign group. All other
        // types use the defaults.
        if ("doc/deposit_agreement".equals(docType) ||
                "doc/cash_management_agreement".equals(docType)) {
            currentStatus = STATUS_SIGN_ALT;
            signGroup = ALT_SIGN_GROUP;
        }
        int signGroups = doc.getSignGroups();
        // With no sign groups set, nothing is cleared, but the document is still saved and its
        // replication status and signs are still processed.
        if (signGroups != 0) {
            // With one group set, the whole mask is cleared. With several, only the requester's
            // group bit is removed: groups 0b101 with key group 3 give mask ~0b100, leaving 0b001.
            if (bitCount(signGroups) == 1) {
                clearSignGroup(doc, currentStatus);
            } else {
                int mask = ~getSignGroupMask(requestId);
                doc.setSignGroups(doc.getSignGroups() & mask);
                setStatusByCount(doc, docId, signGroup, currentStatus);
                removeSignMarkers(doc);
            }
        }
        repository.update(Long.valueOf(docId), doc);
        revertReplicationStatus(docId);
        removeDocumentSigns(docId);
        Handler.writeLog("Сброшена подпись док-та по запросу: " + requestId);
    }

    void removeDocumentSigns(long docId) throws DocSyncException {
        ObjectQuery query
                = new ObjectQuery(DocumentSign.class, "docId=={0}");
        query.bindParameter(0, docId);
        repository.deleteByQuery(query);
    }

    private void clearSignGroup(PersistentDocument doc, int currentStatus) {
        doc.setSignGroups(0);
        // A document without an external ID gets a fresh SAVE history line and the saved status.
        // Otherwise the status is taken back from its history.
        if (doc.getExternalID() == null) {
            String attribule = doc.getAttribule("H");
            SignHistoryEntry historyEntry = new SignHistoryEntry();
            historyEntry.setActionTime(new Date());
            historyEntry.setStateCode(STATUS_SAVED);
            historyEntry.setActionCode(StatusMapper.getActionByType("SAVE"));
            doc.setAttribule("H",
                    attribule + "\n"
                            + historyEntry.toHistoryLine());
            doc.setStatus(STATUS_SAVED);
        } else {
            resetToLastStatus(doc, currentStatus);
        }
        doc.setAttribule("SGS", null);
    }

    /**
     * Resolves the request's key id and looks up the first CertificateInfo with that key. Groups
     * are 1-based and the shift binds looser than the subtraction, so group 1 gives mask 1 and
     * group 3 gives 4.
     */
    private int getSignGroupMask(String requestId) throws DocSyncException {
        String keyId = keyResolver.getKeyId(requestId);
        SortableObjectSet keys = repository.query(
                new ObjectQuery(CertificateInfo.class,
                        "keyId=={0}").setParameter(0, keyId));
        // An unknown key aborts completeSigning before anything is saved.
        if (keys.size() == 0) {
            Handler.writeLog("Ошибка при сбросе подписи док-та"
                    + " по запросу: " + requestId + ". Ключ не принадлежит клиенту.");
            throw new IllegalStateException("Ключ не принадлежит клиенту. Запрос: "
                    + requestId);
        }
        return 1 << ((CertificateInfo) keys.getObject(0)).signGroup - 1;
    }

    private void setStatusByCount(PersistentDocument doc, long docId,
                                  int signGroup, int currentStatus)
            throws DocSyncException {
        // Signs are counted here, before removeDocumentSigns deletes them.
        SortableObjectSet existingSigns = repository.query(
                new ObjectQuery(DocumentSign.class,
                        "docId=={0}", new Object[]{docId}));
        // With more than one sign, the pending status stays. With one or none, the status becomes
        // the sign group number.
        if (existingSigns.size() > 1) {
            doc.setStatus(currentStatus);
        } else {
            doc.setStatus(signGroup);
        }
    }

    private void removeSignMarkers(PersistentDocument doc) {
        String sgsData = doc.getAttribule("SGS");
        if (sgsData != null) {
            StringBuffer buffer = new StringBuffer();
            StringTokenizer tokenizer = new StringTokenizer(sgsData, "#");
            for (int idx = 0; tokenizer.hasMoreTokens(); ) {
                String token = tokenizer.nextToken();
                if (token.indexOf("t=@") == -1) {
                    if (idx != 0) {
                        buffer.append('#');
                    }
                    buffer.append(token);
                    idx++;
                }
            }
            doc.setAttribule("SGS",
                    buffer.toString());
        }
    }

    /**
     * Only the first row is examined. "insert.sign" and "update.sign" drop their suffix, plain
     * "insert" and "update" are left as they are, and any other status deletes all rows for the
     * document.
     */
    private void revertReplicationStatus(long docId) throws DocSyncException {
        SortableObjectSet queue = repository.query(
                new ObjectQuery(ReplicationStatus.class,
                        "doc_id=={0}").setParameter(0, Long.valueOf(docId)));
        if (queue.size() != 0) {
            ReplicationStatus status = (ReplicationStatus) queue.getObject(0);
            if ("insert.sign".equals(status.status)) {
                status.status = "insert";
                repository.update(queue.getKey(0), status);
            } else if ("update.sign".equals(status.status)) {
                status.status = "update";
                repository.update(queue.getKey(0), status);
            } else if ("insert".equals(status.status)
                    || "update".equals(status.status)) {
            } else {
                query.bindParameter(0, docId);
                repository.deleteByQuery(query);
            }
        }
    }

    /**
     * Counts set bits by summing adjacent bit pairs, then nibbles, then bytes. The result matches
     * Integer.bitCount, for example 0b1011 gives 3, and 0x3f suffices because the count is at most
     * 32.
     */
    private static int bitCount(int i) {
        i -= i >>> 1 & 0x55555555;
        i = (i & 0x33333333) + (i >>> 2 & 0x33333333);
        i = i + (i >>> 4) & 0x0f0f0f0f;
        i += i >>> 8;
        i += i >>> 16;
        return i & 0x3f;
    }

    /**
     * Reads one status per history line from its first tab-separated "4=" field. It then scans
     * from newest to oldest for the first status different from currentStatus, or uses 0 if none
     * differ, and appends a SAVE entry with that status. For example, lines with statuses 1, 9001
     * and 9001 and a currentStatus of 9001 revert to 1.
     */
    private void resetToLastStatus(PersistentDocument doc, int currentStatus) {
        String attribute = doc.getAttribule("H");
        StringTokenizer tokenizer = new StringTokenizer(attribute, "\n");
        java.util.Vector statusStack = new java.util.Vector();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            StringTokenizer tokens = new StringTokenizer(token, "\t");
            // The placeholder 0 keeps lines without a "4=" field in the stack, so such a line can
            // be chosen and yields status 0.
            statusStack.addElement(new Integer(0));
            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                if (token.startsWith("4=")) {
                    token = token.substring(2).trim();
                    statusStack.setElementAt(new Integer(token), statusStack.size() - 1);
                    break;
                }
            }
        }
        int revertTo = 0;
        if (statusStack.size() > 0) {
            for (int i = statusStack.size() - 1; i >= 0; i--) {
                if (((Integer) statusStack.elementAt(i)).intValue() != currentStatus) {
                    revertTo = ((Integer) statusStack.elementAt(i)).intValue();
                    break;
                }
            }
        }
        SignHistoryEntry historyEntry = new SignHistoryEntry();
        historyEntry.setActionTime(new Date());
        historyEntry.setStateCode(revertTo);
        historyEntry.setActionCode(StatusMapper.getActionByType("SAVE"));
        doc.setAttribule("H",
                attribute + "\n"
                        + historyEntry.toHistoryLine());
        doc.setStatus(revertTo);
    }
}
