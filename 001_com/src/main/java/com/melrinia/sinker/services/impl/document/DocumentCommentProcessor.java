/*
 * Attaches a comment to a stored document and returns it to local editing. processComment loads
 * the document, writes the comment into its CC attribute and checks its status against an allowed
 * set. It then adjusts sign and replication records, resets the status to NEW_LOCAL, appends a
 * history entry and saves. The constructor arguments only label log lines, pick the error text and
 * mark the history entry.
 */
package com.melrinia.sinker.services.impl.document;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.History;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class DocumentCommentProcessor
{

    /**
     * Statuses from which a comment may be applied; REJECTED and REJECTED_LOCAL are added per call
     * when the client property allows it.
     */
    private static final List<Status> BASE_ALLOWED_STATUSES;

    private final IJeevesDao clientDao;
    private final String processType;
    private final String exceptionMessage;
    private final ActionType actionType;

    static
    {
        final List<Status> statuses = Arrays.asList(Status.NEW, Status.NEW_LOCAL, Status.PREPARED,
                Status.ON_SIGN, Status.ON_SIGN_LOCAL, Status.FOR_ACCEPTANCE, Status.NOT_ACCEPTED, Status.DELETED_LOCAL,
                Status.REQUIRES_CONFIRMATION, Status.DRAFT, Status.DRAFT_LOCAL, Status.DELETED_DRAFT_LOCAL);
        BASE_ALLOWED_STATUSES = Collections.unmodifiableList(statuses);
    }

    DocumentCommentProcessor(
            final IJeevesDao clientDao,
            final String processType,
            final String exceptionMessage,
            final ActionType actionType)
    {
        this.clientDao = clientDao;
        this.processType = processType;
        this.exceptionMessage = exceptionMessage;
        this.actionType = actionType;
    }

    void processComment(final long documentId) throws Exception
    {
        processComment(documentId, null);
    }

    void processComment(final long documentId, final String comment)
            throws Exception
    {
        final PersistentDocument doc = clientDao.loadDocumentById(documentId);

        // This change reaches storage only through the updateOrm call at the end, so a status
        // check that throws leaves the stored document as it was.
        doc.setAttribule("CC", comment);
        final Status status = Status.valueOf(doc.getStatus());

        // The base list is unmodifiable, so it is copied before the rejected statuses are added;
        // adding to it directly would throw.
        List<Status> allowedStatuses = new ArrayList<Status>(BASE_ALLOWED_STATUSES);
        final boolean canEdit =
                "true".equalsIgnoreCase(clientDao.getClientProperty("documents.rejected.can_edit"));
        if (canEdit)
        {
            allowedStatuses.add(Status.REJECTED);
            allowedStatuses.add(Status.REJECTED_LOCAL);
        }

        if (!allowedStatuses.contains(status))
        {
            // exceptionMessage is a key looked up through Messages, not the text itself.
            throw new SinkerException(4, Messages.get(exceptionMessage));
        }

        // Documents in NEW_LOCAL or DRAFT_LOCAL skip the sign and replication handling and keep
        // their status.
        if (status != Status.NEW_LOCAL && status != Status.DRAFT_LOCAL)
        {
            try
            {
                final ReplicationStatus rs = clientDao.loadReplicationStatus(documentId);
                if (status == Status.ON_SIGN || status == Status.ON_SIGN_LOCAL)
                {
                    doc.setSignGroups(0);
                    clientDao.deleteDocumentSign(documentId);
                }
                // A document without an external id that was waiting as insert.sign goes back to
                // insert, and one with an external id is marked update. A document without an
                // external id in any other replication state is left alone.
                if (status == Status.ON_SIGN_LOCAL)
                {
                    if (doc.getExternalID() == null)
                    {
                        if ("insert.sign".equals(rs.status))
                        {
                            rs.status = "insert";
                            clientDao.updateOrm(rs);
                        }
                    }
                    else
                    {
                        rs.status = "update";
                        clientDao.updateOrm(rs);
                    }
                }
                else
                {
                    // For the other statuses an update record is created only when none exists; an
                    // existing record is not changed.
                    if (rs == null)
                    {
                        clientDao.insertOrm(new ReplicationStatus(documentId, "update"));
                    }
                }
                doc.setStatus(Status.NEW_LOCAL.intValue());
            }
            catch (CountersException ce)
            {
                Handler.writeLog(MessageFormat.format("{0}: {1}", processType, Messages.get("CanNotAddReplicationStatus")), ce);
                throw new SinkerException(4, Messages.get("CanNotAddReplicationStatus"), ce);
            }
        }

        // History is written after the status reset, so the entry records NEW_LOCAL for documents
        // that went through the block above.
        addHistory(doc);

        try
        {
            clientDao.updateOrm(doc);
        }
        catch (CountersException ce)
        {
            Handler.writeLog(MessageFormat.format("{0}: {1}", processType, Messages.get("CanNotSaveDocument")), ce);
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"), ce);
        }
    }

    private void addHistory(final PersistentDocument doc)
    {
        History curHistory = new History();
        curHistory.setActionTime(new Date());
        curHistory.setStatus(Status.valueOf(doc.getStatus()));
        curHistory.setActionType(actionType);
        String oldHistory = doc.getAttribule("H");
        String docHistory = curHistory.generateDocsHistory();
        // Entries are joined by a newline: existing history "A" with new entry "B" becomes "A\nB",
        // and a document with no history gets just "B".
        doc.setAttribule("H", oldHistory != null ? oldHistory + "\n" + docHistory : docHistory);
        Handler.writeLog(MessageFormat.format("{0}: History = {1}", processType, curHistory.toString()));
    }
}
