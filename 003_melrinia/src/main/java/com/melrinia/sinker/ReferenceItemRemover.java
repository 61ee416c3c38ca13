/*
 * Deletes a reference record and records the deletion in its replication status row. load requires
 * the IDD and SID parameters and accepts only types that DocumentTypes recognises. deleteReference
 * then loads the record and refuses it while it waits for commit. Otherwise it adjusts or creates
 * the ReplicationStatus row and finally deletes the record.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Properties;

public class ReferenceItemRemover implements DataLoader
{
    @Override
    public boolean isReusable()
    {
        return false;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException
    {
        Properties params = request.params;
        DatabaseConnection db = (DatabaseConnection) params.get("$client_db");

        String idd = params.getProperty("IDD");
        if(idd == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "IDD"));

        String sid = params.getProperty("SID");

        if(sid == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "SID"));

        if(DocumentTypes.isKnownType(sid))
        {
            deleteReference(db, idd);
            // The response echoes the requested id back.
            return new ServiceResponse(request.uid, idd, "object");
        }
        throw new SinkerException(4, Messages.getMessage("UnknownRefernceType", sid));
    }

    protected void deleteReference(DatabaseConnection db, String recNumber) throws SinkerException
    {
        try{
            // A non-numeric id throws NumberFormatException, which neither catch below handles.
            Long docId = new Long(recNumber);
            ObjectQuery query =
                new ObjectQuery(ReplicationStatus.class, "doc_id=={0}")
                    .setParameter(0, docId);
            SortableObjectSet qr = db.query(query);
            // The record is loaded before anything changes because its external id and name are
            // needed for the delete marker.
            Reference ref = (Reference)db.load(docId);
            if(ref.isWaitCommit())
                throw new WaitCommitException();
            // Only the first status row counts. An "add" row is removed outright, leaving no
            // marker. Any other row is rewritten to "delete/<externalId>;<name>", so id 42 and
            // name "cards" give "delete/42;cards". With no row, a new one with that value is
            // inserted.
            if(qr.size() > 0)
            {
                ReplicationStatus status = (ReplicationStatus) qr.getObject(0);
                if(status.status.equals("add"))
                    db.delete(qr.getKey(0));
                else{
                    status.status = "delete/" + ref.getExternalId() + ';' + ref.getName();
                    db.update(qr.getKey(0), status);
                }
            }
            else
                db.insert(new ReplicationStatus(docId, 
                    "delete/" + ref.getExternalId() + ';' + ref.getName())); 
            
            // The record itself is deleted last, after its status row is settled.
            db.delete(docId);
        }
        catch(DocSyncException e)
        {
            Handler.writeLog("ReferenceItemRemover: " + Messages.getMessage("CanNotDeleteRecord"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotDeleteRecord"),e);
        }
        catch(WaitCommitException e)
        {
            Handler.writeLog("ReferenceItemRemover:" + Messages.getMessage("CanNotDeleteRecord"), e);
            // This case joins two messages and attaches no cause.
            throw new SinkerException(4, Messages.getMessage("CanNotDeleteRecord") + " " +
                                                         Messages.getMessage("CanNotWorkReplDocument"));
        }
    }
}
