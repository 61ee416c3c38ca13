/*
 * Stores a comment, extracted by a subclass, on a document and sends the document back for local
 * editing when its status allows it. invoke checks the required request parameters, asks
 * getComment for the text and passes it to processComment, then echoes the id and comment back.
 * processComment loads the document, sets the comment, checks the status against an allowed list,
 * resets signatures and replication tracking, appends a history entry and saves. Any failure along
 * the way surfaces as a SinkerException with code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Процессинг комментария к документу */
abstract class ProcessDocumentComment implements RequestHandler {

    /**
     * Statuses in which a comment may be set; it is copied on each call so REJECTED statuses can
     * be added without touching this shared, unmodifiable list.
     */
    public static final List<Status> BASE_ALLOWED_STATUSES = Collections.unmodifiableList(Arrays.asList(
            Status.NEW,
            Status.NEW_LOCAL,
            Status.PREPARED,
            Status.ON_SIGN,
            Status.ON_SIGN_LOCAL,
            Status.FOR_ACCEPTANCE,
            Status.NOT_ACCEPTED,
            Status.DELETED_LOCAL,
            Status.REQUIRES_CONFIRMATION,
            Status.DRAFT,
            Status.DRAFT_LOCAL,
            Status.DELETED_DRAFT_LOCAL));

    /**
     * Prefix for log lines written by this handler.
     */
    private final String processType;

    /**
     * Message key used when the document's status is not in the allowed list.
     */
    private final String exceptionMessage;

    /**
     * Action type written into each history entry.
     */
    private final ActionType actionType;

    ProcessDocumentComment(final String processType, final String exceptionMessage, final ActionType actionType) {
        this.processType = processType;
        this.exceptionMessage = exceptionMessage;
        this.actionType = actionType;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request request) throws Exception {
        RequestParam param = request.param;
        // The DAO is supplied inside the request parameters under the "$client_dao" key.
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String contentType = param.getProperty("Content-Type");
        // Content-Type is only checked for presence; its value is not used.
        if (contentType == null) throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
        String docId = param.getProperty("ID");
        if (docId == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
        String comment = getComment(param);
        // A non-numeric ID throws NumberFormatException from the Long constructor.
        processComment(dao, new Long(docId), comment);
        Map<String, Object> responseData = new HashMap<String, Object>();
        responseData.put("docId", docId);
        responseData.put("comment", comment);
        return new Response(request.uid, responseData, "object");
    }

    /**
     * Subclasses decide where the comment comes from; the returned value is stored and echoed
     * unchanged.
     */
    protected abstract String getComment(final RequestParam param);

    public void processComment(final IJeevesDao dao, final long docId, final String comment)
            throws SinkerException, CountersException {
        PersistentDocument doc;
        doc = dao.loadDocumentById(docId);
        // The comment is set before the status check; if the check throws, updateOrm is never
        // reached, so nothing is saved.
        doc.setAttribule("CC", comment);

        Status status = Status.valueOf(doc.getStatus());
        // Редактирование доступно только в статусах
        List<Status> allowedStatus = new ArrayList<Status>(BASE_ALLOWED_STATUSES);

        // Only a case-insensitive "true" enables editing of rejected documents; a missing property
        // (null) or any other value keeps the base list.
        boolean canEditRejected = "true".equalsIgnoreCase(dao.getClientProperty("documents.rejected.can_edit"));
        if (canEditRejected) {
            allowedStatus.add(Status.REJECTED);
            allowedStatus.add(Status.REJECTED_LOCAL);
        }

        if (!allowedStatus.contains(status)) {
            throw new SinkerException(4, Messages.get(exceptionMessage));
        }

        // NEW_LOCAL and DRAFT_LOCAL documents keep their status and replication record; for
        // example, a DRAFT_LOCAL document stays DRAFT_LOCAL, while a PREPARED one becomes
        // NEW_LOCAL below.
        if (status != Status.NEW_LOCAL && status != Status.DRAFT_LOCAL) {
            try {
                ReplicationStatus rs = dao.loadReplicationStatus(docId);
                // Documents being signed lose their sign groups and stored signatures as they
                // return to NEW_LOCAL.
                if (status == Status.ON_SIGN || status == Status.ON_SIGN_LOCAL) {
                    doc.setSignGroups(0);
                    dao.deleteDocumentSign(docId);
                }
                // For ON_SIGN_LOCAL without an external ID, only an "insert.sign" record becomes
                // "insert"; with an external ID the record is forced to "update".
                if (status == Status.ON_SIGN_LOCAL) {
                    if (doc.getExternalID() == null) {
                        if ("insert.sign".equals(rs.status)) {
                            rs.status = "insert";
                            dao.updateOrm(rs);
                        }
                    } else {
                        rs.status = "update";
                        dao.updateOrm(rs);
                    }
                } else if (rs == null) {
                    dao.insertOrm(new ReplicationStatus(docId, "update"));
                }
                doc.setStatus(Status.NEW_LOCAL.intValue());
            } catch (CountersException e) {
                Handler.writeLog(MessageFormat.format("{0}: {1}", processType, Messages.get("CanNotAddReplicationStatus")), e);
                throw new SinkerException(4, Messages.get("CanNotAddReplicationStatus"), e);
            }
        }

        // History is written after the status reset, so the entry records the new status, e.g.
        // NEW_LOCAL for a document that was PREPARED.
        addHistory(doc);

        try {
            dao.updateOrm(doc);
        } catch (CountersException e) {
            Handler.writeLog(MessageFormat.format("{0}: {1}", processType, Messages.get("CanNotSaveDocument")), e);
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"), e);
        }
    }

    /**
     * Builds an entry from the current time, the document's status and this handler's action type,
     * then appends it to the "H" attribute on a new line; the first entry is stored alone.
     */
    private void addHistory(final PersistentDocument document) {
        History history = new History();
        history.setActionTime(new Date());
        history.setStatus(Status.valueOf(document.getStatus()));
        history.setActionType(actionType);
        String oldHistory = document.getAttribule("H");
        String newHistory = history.generateDocsHistory();
        document.setAttribule("H", (oldHistory == null) ? newHistory : oldHistory + "\n" + newHistory);
        Handler.writeLog(MessageFormat.format("{0}: History = {1}", processType, history.toString()));
    }
}
