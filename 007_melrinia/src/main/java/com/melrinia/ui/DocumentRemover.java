/*
 * Deletes one or more client documents named by CT and ID in the request context and reports a
 * result for each one. Each document passes ownership, pending-commit, status and replication
 * checks, after which its document links are cleaned up. A document without an external ID is
 * removed outright together with its attachments and replication status records. One with an
 * external ID is kept, marked with a deleted status, given a history entry and queued with a
 * delete replication record. After each successful deletion every registered DisableListener is
 * told the document's ID.
 */
package com.melrinia.ui;

import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.ClientSyncHelper;
import com.melrinia.sinker.DisableListener;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.WaitCommitException;
import com.melrinia.sinker.SignActionRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DocumentRemover implements RequestHandler {
    /**
     * Static and shared by all instances; addListener keeps entries unique, and deleteDocument
     * notifies each one in registration order.
     */
    private static Vector listeners = new Vector();

    public boolean usesClientDb() {
        return false;
    }

    public Response handle(ServiceRequest request) throws ServiceException {
        DatabaseSession session = (DatabaseSession) request.parameters.get("$client_db");

        Vector docsVector = new Vector();
        Vector docsData;
        // The context is either a Vector of KeyValueContent records or a single record, which is
        // wrapped so that both cases go through the same loop.
        if (request.context instanceof Vector) {
            docsData = (Vector) request.context;
        } else {
            docsData = new Vector();
            docsData.addElement(request.context);
        }

        Enumeration ts = docsData.elements();
        while (ts.hasMoreElements()) {
            KeyValueContent docData = (KeyValueContent) ts.nextElement();

            String CT = (String) docData.getFieldValue("CT");
            String ID = (String)docData.getFieldValue("ID");
            // A missing ID or CT, or a CT with no entity resource, throws out of handle and ends
            // the whole batch, whereas failures inside deleteDocument are caught for each document
            // below.
            if( ID == null ){
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", "ID"));
            }
            if( CT == null ){
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", "CT"));
            }
            if (SinkerServer.getEntityResource(CT) == null) {
                throw new ServiceException(4, Messages.getMessage("UnknownDocumentType", CT));
            }
            // Success adds two entries, a code 0 record and a record holding the ID, while failure
            // adds one code 4 record carrying the exception message. Example: for two documents
            // where the second fails, the response holds code 0, ID, then code 4 with msg.
            try {
                deleteDocument(session, ID);
                KeyValueContent result = new KeyValueContent("");
                result.putField("code", "0");
                KeyValueContent document = new KeyValueContent("");
                document.putField("ID", ID);
                docsVector.addElement(result);
                docsVector.addElement(document);
            } catch(Throwable e){
                KeyValueContent result = new KeyValueContent("");
                result.setField("code", "4");
                result.putField("msg", e.getMessage());
                docsVector.addElement(result);
            }
        }

        return new Response(request.queryName, docsVector, "object");
    }

    /**
     * Builds a DELETE history record stamped with the current time and the status the caller has
     * just set, then appends its tag string to the H attribute on a new line, or starts H with it
     * when H is empty. Only the in-memory document changes; the caller saves it afterwards.
     */
    private void appendDeleteHistory(PersistentDocument document) {
        SignActionRecord historyRecord = new SignActionRecord();
        historyRecord.setActionTime(new Date());
        historyRecord.setStateCode(DocumentStatus.valueOf(document.getStatus()));
        historyRecord.setActionCode(DocumentOperationType.DELETE);
        String history = document.getAttribule("H");
        String newHistory;
        if (history == null || history.length() == 0) {
            newHistory = historyRecord.toTagString();
        } else {
            newHistory = history + "\n" + historyRecord.toTagString();
        }
        document.setAttribule("H", newHistory);
        SinkerServer.logMessage("[DocumentRemover] : History = " + historyRecord.toString());
    }

    /**
     * Loads every DocLinks record and keeps those whose linkedId or targetId equals ID, so the
     * cost grows with the total number of links. A non-numeric ID throws NumberFormatException.
     */
    private Vector findLinks(DatabaseSession session, String ID) throws ChainedException {
        Vector vector = new Vector();
        ObjectQuery q = new ObjectQuery(DocLinks.class, null);
        SortableObjectSet s = session.query(q);
        int size = s.size();
        for (int i = 0; i < size; i++) {
            DocLinks link = (DocLinks) s.getObject(i);
            if ((link.linkedId == Long.parseLong(ID)) || (link.targetId == Long.parseLong(ID))) {
                vector.addElement(link);
            }
        }
        return vector;
    }

    /**
     * Order matters: every rejecting check runs before the first write, so a rejected document
     * leaves the store unchanged, and link cleanup then comes before the delete or the deletion
     * mark.
     */
    private void deleteDocument(DatabaseSession session, String ID) throws ServiceException {
        try {
            Long docId = new Long(ID);
            PersistentDocument document = (PersistentDocument) session.load(docId);

            // Letters and statements may be deleted whatever their owner, while any other type
            // only when its owner id is 0 or equals this client's id.
            if (!"doc/letter".equals(document.getType()) && !"doc/statement".equals(document.getType())
                    && ClientSyncHelper.getClientId(session)!=document.getOwnerId() && document.getOwnerId()!=0) {
                throw new ServiceException(4, Messages.getMessage("CanNotDeleteDocument"));
            }

            // A document waiting for commit raises WaitCommitException, which the catch below
            // turns into a ServiceException carrying an extra message.
            if (document.isWaitCommit()) throw new WaitCommitException();

            // only documents in these states may be deleted
            int currentStatus = document.getStatus();
            if ((currentStatus != 0)
                    && (currentStatus != 1)
                    && (currentStatus != 6)
                    && (currentStatus != 9000)
                    && (currentStatus != 9001)
                    && (currentStatus != 9002)
                    && (currentStatus != 8)
                    && (currentStatus != 10)
                    && (currentStatus != 11)
                    && (currentStatus != 19)
                    && (currentStatus != 20)
                    && (currentStatus != 9003)
                    && (currentStatus != 27)
                    && (currentStatus != 30)) {
                throw new ServiceException(4, Messages.getMessage("CanNotDeleteDocumentWithCurrentState"));
            }

            // q and its result s are kept: s feeds checkDeletable and the update-or-insert choice,
            // and q deletes the status records in the outright-deletion branch.
            ObjectQuery q = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
            q.setParameter(0, docId);
            SortableObjectSet s = session.query(q);
            checkDeletable(s);

            boolean checkLinks = true;
            String docType = document.getType();
            // Payments and budget expense lists that already have an external ID skip link
            // cleanup, while every other document always goes through it.
            if ("doc/payment".equals(docType) || "doc/budget_expense_list".equals(docType)) {
                checkLinks = (document.getExternalID() == null);
            }
            if (checkLinks) {
                Vector linksVector = findLinks(session, ID);
                for (int i = 0; i < linksVector.size(); i++) {
                    DocLinks link = (DocLinks) linksVector.elementAt(i);
                    ObjectQuery query;
                    // If the document is on the linked side, the query covers all links with that
                    // linkedId, otherwise all links with that targetId, so it may match more links
                    // than the current one.
                    if (docId.equals(link.linkedId)) {
                        query = new ObjectQuery(DocLinks.class, "linkedId=={0}");
                        query.setParameter(0, Long.valueOf(link.linkedId));
                    } else {
                        query = new ObjectQuery(DocLinks.class, "targetId=={0}");
                        query.setParameter(0, Long.valueOf(link.targetId));
                    }
                    // Deleting a payment also deletes a linked budget expense list document
                    // together with its replication status records.
                    if ("doc/payment".equals(docType) && "doc/budget_expense_list".equals(link.targetType)) {
                        Long targetId = link.targetId;
                        session.delete(targetId);

                        ObjectQuery targetQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                        targetQuery.setParameter(0, targetId);
                        session.deleteByQuery(targetQuery);

                    }
                    // drop the replication status records of the linked documents
                    SortableObjectSet sLinked = session.query(query);
                    for (int index = 0; index < sLinked.size(); index++) {
                        Long linkedDocId = sLinked.getKey(index);
                        ObjectQuery statusQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                        statusQuery.setParameter(0, linkedDocId);
                        SortableObjectSet replStatusList = session.query(statusQuery);
                        if (replStatusList.size() != 0) {
                            session.delete(replStatusList.getKey(0));
                        }
                    }

                    // The links matched by the query are removed only after the statuses tied to
                    // them have been handled.
                    session.deleteByQuery(query);
                }
            }

            // The document is deleted before its attachments, whose IDs are still read from the
            // loaded object in memory.
            if (document.getExternalID() == null) {
                session.delete(docId);
                deleteAttachments(document, session);
                session.deleteByQuery(q);
            } else {
                // a document already known to the other side is only marked for deletion
                if (currentStatus != 27
                        && currentStatus != 9003) {
                    // Statuses 27 and 9003 map to 9004, and any other allowed status maps to 9002,
                    // so a document in status 1 becomes 9002.
                    document.setStatus(9002);
                } else {
                    document.setStatus(9004);
                }
                // History is appended after the status change, so the record shows the new deleted
                // status.
                appendDeleteHistory(document);
                session.update(docId, document);
                // A single existing status record is overwritten with a delete record, and with
                // none or several a new one is inserted.
                if (s.size() == 1) {
                    session.update(s.getKey(0), new ReplicationStatus(docId, "delete"));
                } else {
                    session.insert(new ReplicationStatus(docId, "delete"));
                }
            }

            // Listeners run after either branch, only when nothing above has thrown, and receive
            // the ID string.
            for (int i = 0; i < listeners.size(); i++) {
                DisableListener l = (DisableListener)listeners.elementAt(i);
                l.disableAll(ID);
            }
        } catch (ChainedException e) {
            // Storage errors are logged and rethrown as code 4 ServiceExceptions, while
            // ServiceExceptions thrown above are not caught here and reach handle unchanged.
            SinkerServer.logError("DocumentRemover: " + Messages.getMessage("CanNotDeleteDocument"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotDeleteDocument"), e);
        } catch (WaitCommitException wcEx) {
            SinkerServer.logError("DocumentRemover:"+Messages.getMessage("CanNotDeleteDocument"), wcEx);
            throw new ServiceException(4, Messages.getMessage("CanNotDeleteDocument")+" "+
                    Messages.getMessage("CanNotWorkReplDocument"));

        }
    }

    /**
     * The A attribute holds a series of KeyValueContent records encoded in Cp1251, read one after
     * another from the same stream until an empty record, with each record's ID deleted. A missing
     * or empty attribute means there are no attachments, and an IOException stops reading and
     * returns normally.
     */
    private void deleteAttachments(PersistentDocument document, DatabaseSession session) throws ServiceException {
        String stringA = document.getAttribule("A");
        if (stringA == null || stringA.length() <= 0) {
            return;
        }
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(stringA.getBytes("Cp1251"));
            KeyValueContent attachment = new KeyValueContent(is, "Cp1251");
            while (attachment.size() > 0) {
                String a_ID = (String) attachment.getFieldValue("ID");
                deleteAttachment(new Long(a_ID), session);
                attachment = new KeyValueContent(is, "Cp1251");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Deletes one attachment by key, wrapping storage errors as CanNotDeleteAttach with their
     * cause.
     */
    private void deleteAttachment(Long a_ID, DatabaseSession session) throws ServiceException {
        try {
            session.delete(a_ID);
        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("CanNotDeleteAttach"), e);
        }
    }

    /**
     * Rejects only when there is exactly one replication status record and its status is
     * change_status, so zero or several records pass.
     */
    private void checkDeletable(SortableObjectSet s) throws ServiceException {
        if (s.size() == 1) {
            ReplicationStatus rs = (ReplicationStatus) s.getObject(0);
            if ("change_status".equals(rs.status)) {
                SinkerServer.logMessage("DocumentRemover: "+Messages.getMessage("CanNotDeleteDocument"));
                throw new ServiceException(4, Messages.getMessage("CanNotDeleteDocument"));
            }
        }
    }

    /**
     * contains compares with equals, so a listener equal to one already registered is not added
     * twice.
     */
    public static void addListener(DisableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Empties the list shared by every instance.
     */
    public static void clearListeners() {
        listeners.removeAllElements();
    }

}
