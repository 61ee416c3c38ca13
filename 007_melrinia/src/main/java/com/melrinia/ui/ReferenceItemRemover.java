/*
 * Deletes a reference record from the client database and records the deletion for replication.
 * The SID parameter must be one of seven reference kinds and only gates the request; IDD is the
 * record id. Deletion is refused for a record waiting for commit. Otherwise its ReplicationStatus
 * is updated or created before the record itself is removed.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.WaitCommitException;

import java.util.Arrays;
import java.util.Properties;

public class ReferenceItemRemover implements RequestHandler
{
    public boolean usesClientDb()
    {
        return false;
    }

    public Response handle(ServiceRequest request) throws ServiceException
    {
        Properties params = request.parameters;
        DatabaseSession clientDb = (DatabaseSession)params.get("$client_db");
        String idd = params.getProperty("IDD");
        if (null == idd) {
            throw new ServiceException(4,
                Messages.getMessage("ParamNotFound", "IDD"));
        }
        String sid = params.getProperty("SID");
        if (null == sid) {
            throw new ServiceException(4,
                Messages.getMessage("ParamNotFound", "SID"));
        }
        String[] sids = {
                            "recipients",
                            "beneficiaries",
                            "default_banks",
                            "default_accounts",
                            "default_mailboxes",
                            "staff",
                            "staff_cards"
                        };

        // The SID is only checked against this list; removal does not depend on which kind was
        // named.
        if (Arrays.asList(sids).contains(sid)) {
            removeReferenceItem(clientDb, idd);
        }
        else {
            throw new ServiceException(4,
                Messages.getMessage("UnknownRefernceType", sid));
        }
        return new Response(request.queryName, idd, "object");
    }

    private void removeReferenceItem(DatabaseSession clientDb, String stringId) throws ServiceException
    {
        try {
            // A non-numeric IDD makes new Long throw NumberFormatException, which neither catch
            // below handles.
            Long id = new Long(stringId);
            ObjectQuery replStatQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
            replStatQuery.setParameter(0, id);
            SortableObjectSet replStats = clientDb.query(replStatQuery);
            // The record is loaded before deletion so its wait-commit flag and external id can be
            // read.
            ClientRef document = (ClientRef)clientDb.load(id);
            if (document.isWaitCommit()) {
                throw new WaitCommitException();
            }
            else if (replStats.size() > 0) {
                ReplicationStatus replStatus = (ReplicationStatus)replStats.getObject(0);
                // With a pending add status the status row is dropped instead of becoming a
                // delete; any other status is rewritten to delete/ followed by the external id.
                if (replStatus.status.equals("add")) {
                    clientDb.delete(replStats.getKey(0));
                }
                else {
                    replStatus.status = "delete/" + document.getExternalId();
                    clientDb.update(replStats.getKey(0), replStatus);
                }
            }
            else {
                // With no status row yet, a new one records delete/ plus the external id for this
                // id.
                ReplicationStatus newReplStatus = new ReplicationStatus(id,
                    "delete/" + document.getExternalId());
                clientDb.insert(newReplStatus);
            }
            // The record is deleted only after its replication status is settled.
            clientDb.delete(id);
        }
        catch (ChainedException e) {
            SinkerServer.logError("ReferenceItemRemover: " + Messages.getMessage("CanNotDeleteRecord"), e);
            throw new ServiceException(4,
                Messages.getMessage("CanNotDeleteRecord"), e);
        }
        catch (WaitCommitException e) {
            // A record waiting for commit yields a combined message, and the exception is not
            // attached as the cause.
            SinkerServer.logError("ReferenceItemRemover:" + Messages.getMessage("CanNotDeleteRecord"), e);
            throw new ServiceException(4,
                Messages.getMessage("CanNotDeleteRecord") + " " + Messages.getMessage("CanNotWorkReplDocument"));
        }
    }
}
