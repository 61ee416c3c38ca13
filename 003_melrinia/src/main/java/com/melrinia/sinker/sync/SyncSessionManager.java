/*
 * Keeps a pending sync session in the client database. The ClientSyncInfo record loaded at
 * construction holds the array of ClientRequests. storeRequests saves that array once and
 * clearSession removes it, each also setting or clearing waitCommit on replicated documents and
 * references. getRequests rebuilds a ClientRequestCache from the saved array.
 * buildGetSessionRequest forms the XML asking the server for the session by its docsTimestamp, and
 * handleDeleteSession detects a reply that the session is gone. Progress goes to the ResultHandler
 * as GETSESSION, PROCESSSESSION and HANDLESESSION records.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.math.BigInteger;

public class SyncSessionManager
{
    private DatabaseConnection database;

    private ClientSyncInfo syncInfo;

    private ResultHandler responder;

    private Long syncId;

    private BigInteger clientId;

    public SyncSessionManager(DatabaseConnection database, ResultHandler responder)
            throws DocSyncException
    {
        // With a database, the first ClientSyncInfo object and its storage key are used, and its
        // clientId string is parsed as a BigInteger. Without one, syncInfo, syncId and clientId
        // stay null and only the responder is set.
        if (database != null)
        {
            this.database = database;
            SortableObjectSet objects = database.query(new ObjectQuery(
                    ClientSyncInfo.class, null));
            syncInfo = (ClientSyncInfo) objects.getObject(0);
            clientId = new BigInteger(syncInfo.clientId);
            syncId = objects.getKey(0);
        }
        this.responder = responder;
    }

    public void storeRequests(ClientRequestCache requests)
            throws DocSyncException
    {
        // Saving happens only when no session is stored. A second call while requests exist does
        // nothing, so the first set is kept until clearSession.
        if (syncInfo.requests == null)
        {
            syncInfo.requests = requests.getRequests();
            database.update(syncId, syncInfo);
            // After the requests are persisted, every replicated item not being deleted is marked
            // as waiting for commit.
            updateWaitCommit(true);
            Handler.writeLog("[Session]: "
                    + "Сохранена сессия: " + syncInfo.toStringClientRequests());
        }
    }

    public ClientRequestCache getRequests()
    {
        if (syncInfo.requests == null)
        {
            return null;
        }
        else
        {
            ClientRequest[] requests = syncInfo.requests;
            ClientRequestCache clientRequestCache = new ClientRequestCache();
            for (int i = 0; i < requests.length; i++)
            {
                // Cache keys are the array positions as strings, so three saved requests become
                // keys "0", "1" and "2".
                clientRequestCache.putRequest(Integer.toString(i), requests[i]);
            }
            responder
                    .onResult(ActionRecord.createUpdate("GETSESSION", "OK", Messages.getMessage("Ready")));
            Handler.writeLog("[Session]: "
                    + "Получена сессия: " + syncInfo.toStringClientRequests());
            return clientRequestCache;
        }
    }

    public void clearSession() throws DocSyncException
    {
        // This reverses storeRequests: the requests are dropped, the record is saved, and
        // waitCommit is reset to false on the same items.
        syncInfo.requests = null;
        database.update(syncId, syncInfo);
        updateWaitCommit(false);
        responder.onResult(ActionRecord.createUpdate(
                "GETSESSION", "OK", Messages.getMessage("Ready")));
        Handler.writeLog("[Session]: "
                + "Удалена сессия с id = " + syncInfo.docsTimestamp);
    }

    public XmlElement buildGetSessionRequest()
    {
        // Both a saved session and docsTimestamp are required, because docsTimestamp is sent as
        // the session ID attribute.
        if (syncInfo.requests == null || syncInfo.docsTimestamp == null)
        {
            return null;
        }
        XmlElement root = new XmlElement("sync");

        XmlElement el = new XmlElement("header");
        XmlElement clientIdElement = new XmlElement("clientId");
        clientIdElement.setText(syncInfo.clientId);
        el.addChild(clientIdElement);
        root.addChild(el);

        el = new XmlElement("body");
        XmlElement child = new XmlElement("get-session");
        child.setAttribute("ID", syncInfo.docsTimestamp);
        el.addChild(child);
        root.addChild(el);
        Handler.writeLog("[Session]: "
                + "ЗАПРОС : " + root);
        responder.onResult(ActionRecord.createInfo(
                "GETSESSION", Messages.getMessage("GetSession")));
        return root;
    }

    public boolean handleDeleteSession(XmlElement response)
    {
        // A body/delete-session node means the server has no such session. Three results are
        // reported and true is returned only in that case.
        XmlElement deleteSession = response.selectNode("body/delete-session");
        if (deleteSession != null)
        {
            responder.onResult(ActionRecord.createInfo("PROCESSSESSION",
                    Messages.getMessage("CanNotFindSession")));
            responder.onResult(ActionRecord.createUpdate("PROCESSSESSION",
                    "OK", Messages.getMessage("Ready")));
            responder.onResult(ActionRecord.createUpdate("HANDLESESSION",
                    "OK", Messages.getMessage("Ready")));
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Устанавливает флаг waitCommit для всех документов со статусом репликации,
     * кроме удаляемых
     * @throws DocSyncException
     */
    public void updateWaitCommit(boolean updateWaitCommitFlag) throws DocSyncException
    {
        SortableObjectSet replicationInfos = database.query(new ObjectQuery(
                ReplicationStatus.class, null));
        for (int i = 0; i < replicationInfos.size(); i++)
        {
            ReplicationStatus replicationStatus = (ReplicationStatus) replicationInfos.getObject(i);
            // Statuses starting with "delete/" are skipped, so items being deleted keep their
            // current waitCommit flag.
            if (replicationStatus.status.startsWith("delete/"))
            {
                continue;
            }
            // Only PersistentDocument and Reference objects get the flag set. Any other loaded
            // object is written back unchanged.
            Object obj = database.load(replicationStatus.doc_id);
            if (obj instanceof PersistentDocument) {
                ((PersistentDocument) obj).setWaitCommit(updateWaitCommitFlag);
            } else if (obj instanceof Reference) {
                ((Reference) obj).setWaitCommit(updateWaitCommitFlag);
            }
            database.update(replicationStatus.doc_id, obj);
        }
    }

    public BigInteger getClientId()
    {
        return clientId;
    }
}
