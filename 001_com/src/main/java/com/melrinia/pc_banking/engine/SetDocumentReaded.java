package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import serial.CountersException;

/**
 * Marks a document read (attribute "R") and queues a "read" replication status for the bank unless one is queued.
 */
public class SetDocumentReaded implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request request) throws Exception {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String id = param.getProperty("ID");
        if (id == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
        if (param.getProperty("Content-Type") == null) throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
        String readed = param.getProperty("READED");
        if (readed == null) throw new SinkerException(4, Messages.get("ParamNotFound", "READED"));
        if ("true".equals(readed)) {
            setRead(id, dao, false);
        }
        return new Response(request.uid, "", "object");
    }

    /**
     * A letter is marked only when it came from the bank (OWN "B"), unless accessBoth allows
     * either direction; a document already read is left as it is.
     */
    public void setRead(String idOrExtId, IJeevesDao dao, boolean accessBoth) throws SinkerException {
        PersistentDocument doc = dao.findDocument(idOrExtId);
        if (!accessBoth && "doc/letter".equals(doc.getType()) && !"B".equals(doc.getAttribule("OWN"))) {
            return;
        }
        if ("1".equals(doc.getAttribule("R"))) {
            return;
        }
        doc.setAttribule("R", "1");
        try {
            dao.updateOrm(doc);
        } catch (CountersException e) {
            Handler.writeLog("SetDocumentReaded: " + Messages.get("CanNotSaveDocument"), e);
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"), e);
        }
        try {
            // as 003's SetDocumentReadedHandler: a status already queued stays, "sign" becomes "read.sign"
            ReplicationStatus status = dao.loadReplicationStatus(doc.oid);
            if (status == null) {
                dao.insertOrm(new ReplicationStatus(doc.oid, "read"));
            } else if ("sign".equals(status.status)) {
                status.status = "read.sign";
                dao.updateOrm(status);
            }
        } catch (CountersException e) {
            Handler.writeLog("SetDocumentReaded replication state: " + Messages.get("CanNotAddReplicationStatus"), e);
            throw new SinkerException(4, Messages.get("CanNotAddReplicationStatus"), e);
        }
    }
}
