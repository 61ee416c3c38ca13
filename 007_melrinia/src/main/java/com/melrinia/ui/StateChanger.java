/*
 * Changes the stored status of one document. It reads Content-Type, IDD and STATE, checks that the
 * content type is registered and loads the document. The change is allowed when the current status
 * is in a fixed set or the target is FOR_CONFIRMATION or FOR_REJECTION. An allowed change first
 * writes a replication marker and maps some targets to their local variants. It then sets the
 * status, appends a history record to attribute "H", saves the document and returns CT, ID, ST and
 * V.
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
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SignActionRecord;
import com.melrinia.sinker.SinkerServer;

import java.util.Date;
import java.util.Properties;

public class StateChanger implements RequestHandler {
    public StateChanger() {
    }

    public boolean usesClientDb() {
        return false;
    }

    public Response handle(ServiceRequest request) throws ServiceException {
        Properties parameters = request.parameters;
        DatabaseSession session = (DatabaseSession) parameters.get("$client_db");
        String ctParam = parameters.getProperty("Content-Type");
        if (ctParam == null) {
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "Content-Type"));
        }
        String sIDd = parameters.getProperty("IDD");
        if (sIDd == null) {
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "IDD"));
        }
        // Non-numeric IDD or STATE throws NumberFormatException, which is not turned into a
        // ServiceException here.
        Long idd = new Long(sIDd);
        String sState = parameters.getProperty("STATE");
        if (sState == null) {
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "STATE"));
        }
        int state = Integer.parseInt(sState);
        if (SinkerServer.getEntityResource(ctParam) == null) {
            throw new ServiceException(4, Messages.getMessage("UnknownDocumentType", ctParam));
        }
        PersistentDocument document = loadDocument(session, idd);
        DocumentStatus currentStatus = DocumentStatus.valueOf(document.getStatus());
        DocumentStatus status = DocumentStatus.valueOf(state);
        // The two target-status clauses bypass the current-status check. Current EXECUTED to
        // FOR_REJECTION is allowed, while current EXECUTED to NEW is refused.
        if ((currentStatus == DocumentStatus.NEW) ||
                (currentStatus == DocumentStatus.NEW_LOCAL) ||
                (currentStatus == DocumentStatus.DELIVERED_TO_CLIENT) ||
                (currentStatus == DocumentStatus.ON_CONFIRMATION) ||
                (currentStatus == DocumentStatus.APPROVED) ||
                (currentStatus == DocumentStatus.FOR_ACCEPTANCE) ||
                (status == DocumentStatus.FOR_CONFIRMATION) ||
                (status == DocumentStatus.FOR_REJECTION)) {
            // MOTIVE is optional and ends up only in the history record.
            String motive = parameters.getProperty("MOTIVE");
            KeyValueContent object = changeStatus(session, idd, ctParam, document, status, motive);
            return new Response(request.queryName, object, "object");
        } else {
            throw new ServiceException(4, Messages.getMessage("CanNotChangeDocumentState", ctParam));
        }
    }

    private KeyValueContent changeStatus(DatabaseSession session, Long idd, String ctParam, PersistentDocument document, DocumentStatus status, String motive) throws ServiceException {
        KeyValueContent object = new KeyValueContent("content-type");
        object.setField("CT", ctParam);
        object.setField("ID", idd.toString());

        try {
            // Exactly one marker means its status gets ".change_status" appended, so "x" becomes
            // "x.change_status". Zero or several markers lead to a fresh "change_status" record
            // being inserted.
            ObjectQuery sysRecordsQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
            sysRecordsQuery.setParameter(0, idd);
            SortableObjectSet sysRecords = session.query(sysRecordsQuery);
            if (sysRecords.size() == 1) {
                ReplicationStatus rs =
                        (ReplicationStatus) sysRecords.getObject(0);
                session.update(sysRecords.getKey(0), new ReplicationStatus(idd, rs.status + ".change_status"));
            } else {
                ReplicationStatus rs = new ReplicationStatus(idd, "change_status");
                session.insert(rs);
            }

            // EXECUTED, REJECTED and ON_SUBMIT are stored as their local variants; any other
            // target is stored as given.
            switch (status) {
                case EXECUTED: {
                    status = DocumentStatus.EXECUTED_LOCAL;
                    break;
                }

                case REJECTED: {
                    status = DocumentStatus.REJECTED_LOCAL;
                    break;
                }

                case ON_SUBMIT: {
                    status = DocumentStatus.ON_SUBMIT_LOCAL;
                    break;
                }
            }

            document.setStatus(status.getCode());
            // Runs after setStatus, so the history records the stored (possibly local) status.
            addHistoryRecord(document, motive);
            session.update(idd, document);

            // ST and V are read from the document after session.update.
            object.setField("ST", Integer.toString(document.getStatus()));

            object.setField("V", Integer.toString(document.getVersion()));

            return object;
        } catch (ChainedException ex) {
            SinkerServer.logError("[StateChanger]: " + Messages.getMessage("CanNotLoadDocument"), ex);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), ex);
        }
    }

    private PersistentDocument loadDocument(DatabaseSession session, Long idd) throws ServiceException {
        try {
            return (PersistentDocument) session.load(idd);
        } catch (ChainedException ex) {
            SinkerServer.logError("[StateChanger]: " + Messages.getMessage("CanNotLoadDocument"), ex);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), ex);
        }
    }

    /**
     * Several statuses map to one action: EXECUTED and EXECUTED_LOCAL give EXECUTE, and
     * REJECTED_LOCAL and FOR_REJECTION give SEND_FOR_REJECTION. Unlisted statuses give UNKNOWN.
     * After the local mapping, a REJECTED request is recorded as SEND_FOR_REJECTION and ON_SUBMIT
     * as SUBMIT.
     */
    private DocumentOperationType toAction(int state) {
        DocumentStatus status = DocumentStatus.valueOf(state);
        switch (status) {
            case EXECUTED: {
                return DocumentOperationType.EXECUTE;
            }

            case EXECUTED_LOCAL: {
                return DocumentOperationType.EXECUTE;
            }

            case NEW: {
                return DocumentOperationType.SAVE;
            }

            case ON_SIGN: {
                return DocumentOperationType.SIGN;
            }

            case DELETED: {
                return DocumentOperationType.DELETE;
            }

            case FOR_CONFIRMATION: {
                return DocumentOperationType.SEND_FOR_CONFIRMATION;
            }

            case REJECTED_LOCAL: {
                return DocumentOperationType.SEND_FOR_REJECTION;
            }

            case FOR_REJECTION: {
                return DocumentOperationType.SEND_FOR_REJECTION;
            }

            case ON_SUBMIT_LOCAL: {
                return DocumentOperationType.SUBMIT;
            }
        }
        return DocumentOperationType.UNKNOWN;
    }

    /**
     * Records the current time, the status, the derived action and the motive. A first record
     * becomes the whole "H" value; later ones are appended after a newline.
     */
    private void addHistoryRecord(PersistentDocument document, String motive) {
        SignActionRecord historyRecord = new SignActionRecord();
        historyRecord.setActionTime(new Date());
        historyRecord.setStateCode(DocumentStatus.valueOf(document.getStatus()));
        historyRecord.setActionCode(toAction(document.getStatus()));
        historyRecord.setMotive(motive);
        String cHistory = document.getAttribule("H");
        if (cHistory == null || cHistory.length() == 0) {
            cHistory = historyRecord.toTagString();
        } else {
            cHistory += '\n' + historyRecord.toTagString();
        }
        document.setAttribule("H", cHistory);
        SinkerServer.logMessage("[StateChanger] : History = " + historyRecord.toString());
    }
}
