package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import serial.CountersException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Changes a document's status at the client's request (IDD, STATE, MOTIVE) and queues the change
 * for the bank.
 */
public class StateChanger implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request request) throws Exception {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String ct = param.getProperty("Content-Type");
        if (ct == null) throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
        String idd = param.getProperty("IDD");
        if (idd == null) throw new SinkerException(4, Messages.get("ParamNotFound", "IDD"));
        String state = param.getProperty("STATE");
        if (state == null) throw new SinkerException(4, Messages.get("ParamNotFound", "STATE"));
        if (Handler.getDocDefenition(ct) == null) throw new SinkerException(4, Messages.get("UnknownDocumentType", ct));
        long docId = Long.parseLong(idd);
        PersistentDocument document = dao.loadDocumentById(docId);
        processDocumentStateChange(dao, docId, document, Integer.parseInt(state), param.getProperty("MOTIVE"));
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("CT", ct);
        result.put("ID", idd);
        result.put("ST", Integer.toString(document.getStatus()));
        result.put("V", Integer.toString(document.getVersion()));
        return new Response(request.uid, result, "object");
    }

    /**
     * Only a new, delivered, on-confirmation, approved or for-acceptance document changes status,
     * or any document sent for confirmation or rejection; bank statuses become their local forms.
     */
    public void processDocumentStateChange(IJeevesDao dao, long docId, PersistentDocument document, int state,
                                           String motive) throws SinkerException {
        Status current = Status.valueOf(document.getStatus());
        Status status = Status.valueOf(state);
        if (current != Status.NEW && current != Status.NEW_LOCAL && current != Status.DELIVERED_TO_CLIENT
                && current != Status.ON_CONFIRMATION && current != Status.APPROVED && current != Status.FOR_ACCEPTANCE
                && status != Status.FOR_CONFIRMATION && status != Status.FOR_REJECTION) {
            throw new SinkerException(4, Messages.get("CanNotChangeDocumentState", document.getType()));
        }
        try {
            ReplicationStatus rs = dao.loadReplicationStatus(docId);
            if (rs != null) {
                rs.status = rs.status + ".change_status";
                dao.updateOrm(rs);
            } else {
                dao.insertOrm(new ReplicationStatus(docId, "change_status"));
            }
            if (status == Status.EXECUTED) {
                status = Status.EXECUTED_LOCAL;
            } else if (status == Status.REJECTED) {
                status = Status.REJECTED_LOCAL;
            } else if (status == Status.ON_SUBMIT) {
                status = Status.ON_SUBMIT_LOCAL;
            }
            document.setStatus(status.intValue());
            History history = new History();
            history.setActionTime(new Date());
            history.setStatus(status);
            history.setActionType(toAction(status));
            history.setMotive(motive);
            String old = document.getAttribule("H");
            String line = history.generateDocsHistory();
            document.setAttribule("H", old == null || old.length() == 0 ? line : old + '\n' + line);
            Handler.writeLog("[StateChanger] : History = " + history);
            dao.updateOrm(document);
        } catch (CountersException e) {
            Handler.writeLog("[StateChanger]: " + Messages.get("CanNotSaveDocument"), e);
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"), e);
        }
    }

    private static ActionType toAction(Status status) {
        switch (status) {
            case EXECUTED: case EXECUTED_LOCAL: return ActionType.EXECUTE;
            case NEW: return ActionType.SAVE;
            case ON_SIGN: return ActionType.SIGN;
            case DELETED: return ActionType.DELETE;
            case FOR_CONFIRMATION: return ActionType.SEND_FOR_CONFIRMATION;
            case REJECTED_LOCAL: case FOR_REJECTION: return ActionType.SEND_FOR_REJECTION;
            case ON_SUBMIT_LOCAL: return ActionType.SUBMIT;
            default: return ActionType.UNKNOWN;
        }
    }
}
