/*
 * Keeps a client sync session in the database: the constructor loads the first ClientSyncInfo
 * record and its key, and the other methods read or change that record's requests array and write
 * it back under the same key. saveSession stores requests only when none are stored and
 * deleteSession clears them; both then set or clear wait-commit flags on tracked documents through
 * updateWaitCommit. Status results go to the response sink and each step is logged. saveSession,
 * loadSession, deleteSession and buildGetSessionRequest read syncInfo, which stays null if the
 * constructor gets a null session.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.sync.ClientRequest;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

public class SessionManager
{

    public SessionManager(DatabaseSession datasession, ResponseSink responsesink)
        throws ChainedException
    {
        store = null;
        syncInfo = null;
        outbox = null;
        sessionKey = null;
        // A null session leaves store, syncInfo and sessionKey null, while the outbox is still
        // set.
        if(datasession != null)
        {
            store = datasession;
            SortableObjectSet objectset = store.query(new ObjectQuery(com.melrinia.sinker.core.ClientSyncInfo.class, null));
            // Only the first ClientSyncInfo of the query result is used; its key is kept so later
            // updates overwrite this same record.
            syncInfo = (ClientSyncInfo)objectset.getObject(0);
            sessionKey = objectset.getKey(0);
        }
        outbox = responsesink;
    }

    public void saveSession(RequestStore requeststore)
        throws ChainedException
    {
        // A session already stored is kept; the call then does nothing, including no wait-commit
        // change.
        if(syncInfo.requests == null)
        {
            syncInfo.requests = requeststore.toArray();
            store.update(sessionKey, syncInfo);
            updateWaitCommit(true);
            SinkerServer.logMessage((new StringBuilder()).append("[Session]: \u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0430 \u0441\u0435\u0441\u0441\u0438\u044F: ").append(syncInfo.toStringClientRequests()).toString());
        }
    }

    public RequestStore loadSession()
    {
        if(syncInfo.requests == null)
        {
            return null;
        } else
        {
            ClientRequest requests[] = syncInfo.requests;
            RequestStore requeststore = new RequestStore();
            // Requests are keyed by array index as a string, "0", "1" and so on, so their stored
            // order is kept.
            for(int i = 0; i < requests.length; i++)
                requeststore.putRequest(Integer.toString(i), requests[i]);

            // Pushes the Ready message under the GETSESSION action once the store is rebuilt.
            outbox.push(ActionResult.fail("GETSESSION", "OK", Messages.getMessage("Ready")));
            SinkerServer.logMessage((new StringBuilder()).append("[Session]: \u041F\u043E\u043B\u0443\u0447\u0435\u043D\u0430 \u0441\u0435\u0441\u0441\u0438\u044F: ").append(syncInfo.toStringClientRequests()).toString());
            return requeststore;
        }
    }

    public void deleteSession()
        throws ChainedException
    {
        // Clearing requests and writing the record back lets a later saveSession store a new set;
        // wait-commit flags are then cleared.
        syncInfo.requests = null;
        store.update(sessionKey, syncInfo);
        updateWaitCommit(false);
        outbox.push(ActionResult.fail("GETSESSION", "OK", Messages.getMessage("Ready")));
        SinkerServer.logMessage((new StringBuilder()).append("[Session]: \u0423\u0434\u0430\u043B\u0435\u043D\u0430 \u0441\u0435\u0441\u0441\u0438\u044F \u0441 id = ").append(syncInfo.syncTimestamp).toString());
    }

    public XmlElement buildGetSessionRequest()
        throws Exception
    {
        // Without stored requests or a sync timestamp there is nothing to ask for, so null is
        // returned and nothing is pushed or logged.
        if(syncInfo.requests == null || syncInfo.syncTimestamp == null)
            return null;
        // Builds sync/header/clientId carrying the client id and sync/body/get-session carrying
        // the timestamp as its ID attribute.
        XmlElement sync = new XmlElement("sync");
        XmlElement header = new XmlElement("header");
        XmlElement clientId = new XmlElement("clientId");
        clientId.setValue(syncInfo.clientId);
        header.addChild(clientId);
        sync.addChild(header);
        XmlElement body = new XmlElement("body");
        XmlElement getSession = new XmlElement("get-session");
        getSession.setAttribute("ID", syncInfo.syncTimestamp);
        body.addChild(getSession);
        sync.addChild(body);
        SinkerServer.logMessage((new StringBuilder()).append("[Session]: \u0417\u0410\u041F\u0420\u041E\u0421 : ").append(sync).toString());
        outbox.push(ActionResult.ok("GETSESSION", Messages.getMessage("GetSession")));
        return sync;
    }

    public boolean processDeleteSession(XmlElement response)
    {
        // Returns true only when the response holds body/delete-session, after pushing the
        // can-not-find-session message and then the Ready status; otherwise nothing is pushed.
        if(response.find("body/delete-session") != null)
        {
            outbox.push(ActionResult.ok("PROCESSSESSION", Messages.getMessage("CanNotFindSession")));
            outbox.push(ActionResult.fail("PROCESSSESSION", "OK", Messages.getMessage("Ready")));
            return true;
        }
        return false;
    }

    public void updateWaitCommit(boolean flag)
        throws ChainedException
    {
        // Walks every ReplicationStatus record and loads the object it points to by doc_id.
        SortableObjectSet objectset = store.query(new ObjectQuery(com.melrinia.sinker.core.ReplicationStatus.class, null));
        for(int i = 0; i < objectset.size(); i++)
        {
            ReplicationStatus replicationstatus = (ReplicationStatus)objectset.getObject(i);
            // Entries pending deletion are left untouched
            if(!replicationstatus.status.startsWith("delete/"))
            {
                Object obj = store.load(replicationstatus.doc_id);
                // Only PersistentDocument and ClientRef carry the flag; any other loaded object is
                // written back unchanged.
                if(obj instanceof PersistentDocument)
                    ((PersistentDocument)obj).setWaitCommit(flag);
                else
                if(obj instanceof ClientRef)
                    ((ClientRef)obj).setWaitCommit(flag);
                store.update(replicationstatus.doc_id, obj);
            }
        }

    }

    private DatabaseSession store;
    private ClientSyncInfo syncInfo;
    private ResponseSink outbox;
    private Long sessionKey;
}
