package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.WaitCommitException;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Параметры:
 *   IDD - код удаляемой записи (oid записи в виде строки)
 *   SID - тип удаляемой записи, ключ раздела справочника
 *
 */
public class ReferenceItemRemover implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request request)
            throws SinkerException {
        RequestParam param = request.param;
        // Removal always works on the client DAO, whatever the record type.
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String IDD = param.getProperty("IDD");
        if (IDD == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "IDD"));
        }
        String SID = param.getProperty("SID");
        if (SID == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "SID"));
        }

        Class<?> topicClass = topicClass(SID);
        if (topicClass == null)
            throw new SinkerException(4, Messages.get("UnknownRefernceType", SID));

        deleteTopic(dao, IDD, topicClass);
        return new Response(request.uid, IDD, "object");
    }

    private static Class<?> topicClass(String sid) {
        if ("recipients".equals(sid)) return RcptInfo.class;
        if ("beneficiaries".equals(sid)) return BenInfo.class;
        if ("default_banks".equals(sid)) return DefBankInfo.class;
        if ("default_accounts".equals(sid)) return DefAccountInfo.class;
        if ("default_mailboxes".equals(sid)) return DefMailboxInfo.class;
        return null;
    }

    /**
     * This public overload accepts any ContentRef, so it skips the section type check that invoke
     * applies.
     */
    public void deleteTopic(
            IJeevesDao dao,
            String idd
    )
            throws SinkerException {
        deleteTopic(dao, idd, ContentRef.class);
    }

    private void deleteTopic(
            IJeevesDao dao,
            String idd,
            Class<?> topicClass
    )
            throws SinkerException {
        try {
            Long oid = new Long(idd);
            // The replication status is read before the record, so the bookkeeping below can
            // depend on it.
            ReplicationStatus status = dao.loadReplicationStatus(oid);
            Object loaded = dao.load(oid.longValue());
            // The loaded object must be of the type named by SID; this stops a request for one
            // section from deleting a record of another.
            if (!topicClass.isInstance(loaded)) {
                throw new SinkerException(4, Messages.get("CanNotDeleteRecord"));
            }
            ContentRef record = (ContentRef) loaded;

            // A record waiting for a replication commit cannot be deleted.
            if (record.isWaitCommit()) {
                throw new WaitCommitException();
            }

            if (status != null) {
                // If the record was added and never replicated, its status row is dropped, leaving
                // no trace. Otherwise the status becomes "delete/<externalId>" so the deletion is
                // replicated.
                if (status.status.equals("add")) {
                    dao.deleteOrm(status.oid);
                } else {
                    status.status = "delete/" + record.getExternalId();
                    dao.updateOrm(status);
                }
            } else {
                dao.insertOrm(
                    new ReplicationStatus(
                            oid,
                            "delete/" + record.getExternalId()
                    )
                );
            }
            // The record itself is deleted only after the replication bookkeeping is done.
            dao.deleteOrm(oid);
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemRemover: " +
                             Messages.get("CanNotDeleteRecord"), e);

            throw new SinkerException(4, Messages.get("CanNotDeleteRecord"), e);
        } catch (WaitCommitException e) {
            Handler.writeLog("ReferenceItemRemover:" +
                             Messages.get("CanNotDeleteRecord"), e);

            throw new SinkerException(
                    4,
                    Messages.get("CanNotDeleteRecord") + " " +
                    Messages.get("CanNotWorkReplDocument")
            );
        }
    }
}
