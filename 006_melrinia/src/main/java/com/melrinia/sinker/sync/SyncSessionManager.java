/*
 * Keeps a client's synchronisation session in local document storage. The constructor loads the
 * first ClientSyncInfo and its storage key. saveRequests, loadRequests and deleteSession persist,
 * restore or clear the pending request array and toggle the wait-commit flag on replicated
 * documents. buildGetSessionRequest and handleDeleteSession build and read the get-session XML
 * exchange and report progress through the response sink.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.Messages;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.ResponseSink;
import com.melrinia.util.XmlElement;

import java.math.BigInteger;

public class SyncSessionManager {

    private DocStorage database;
    private ClientSyncInfo syncInfo;
    private ResponseSink responder;
    private Long sessionKey;
    private BigInteger clientId;

    /**
     * The key at index 0 is reused by every later save, so the same record is overwritten. With a
     * null storage only the responder is set, and the methods that read the session need a
     * storage.
     */
    public SyncSessionManager(final DocStorage database, final ResponseSink responder) throws ProcessingException {
        if (database != null) {
            this.database = database;

            final SortableObjectSet query = database.query(new DocQuery(ClientSyncInfo.class, null));

            syncInfo  = (ClientSyncInfo) query.get(0);
            clientId  = new BigInteger(syncInfo.clientId);
            sessionKey = query.getLong(0);
        }

        this.responder = responder;
    }

    /**
     * Stores requests only when none are saved yet, so an existing session is never replaced. It
     * then flags documents as waiting for commit.
     */
    public void saveRequests(final IdConverter converter) throws ProcessingException {
        if (syncInfo.requests == null) {
            syncInfo.requests = converter.toRequests();

            database.saveObject(sessionKey, syncInfo);
            updateDocumentsWaitCommit(true);


            Handler.writeLog("[Session]: Сохранена сессия: " + syncInfo.toStringClientRequests());
        }
    }

    /**
     * Rebuilds a converter keyed by array position as text, e.g. three requests get keys "0", "1"
     * and "2". Returns null without sending a message when no session is saved.
     */
    public IdConverter loadRequests() {
        if (syncInfo.requests == null) {
            return null;
        } else {
            final ClientRequest[] requests = syncInfo.requests;
            final IdConverter                converter   = new IdConverter();


            for (int index = 0; index < requests.length; index++) {
                converter.put(Integer.toString(index), requests[index]);
            }

            responder.send(Messages.buildMessage("GETSESSION", "OK", IconFactory.getText("Ready")));
            Handler.writeLog("[Session]: Получена сессия: " + syncInfo.toStringClientRequests());

            return converter;
        }
    }

    /**
     * docsTimestamp, logged here as the session id, is the same value sent as the get-session ID.
     */
    public void deleteSession() throws ProcessingException {
        syncInfo.requests = null;
        database.saveObject(sessionKey, syncInfo);
        updateDocumentsWaitCommit(false);
        responder.send(Messages.buildMessage("GETSESSION", "OK", IconFactory.getText("Ready")));
        Handler.writeLog("[Session]: Удалена сессия с id = " + syncInfo.docsTimestamp);
    }

    /**
     * Returns sync/header/clientId plus body/get-session with the ID attribute only when both
     * saved requests and docsTimestamp exist; otherwise it returns null and sends nothing.
     */
    public XmlElement buildGetSessionRequest() {
        if ((syncInfo.requests != null) && (syncInfo.docsTimestamp != null)) {

            // yes, we keep the session
            final XmlElement sync = new XmlElement("sync");
            final XmlElement header = new XmlElement("header");
            final XmlElement clientId = new XmlElement("clientId");



            clientId.setText(syncInfo.clientId);
            header.addChild(clientId);
            sync.addChild(header);
            
            final XmlElement body = new XmlElement("body");
            final XmlElement getSession =new XmlElement("get-session");


            getSession.setAttribute("ID", syncInfo.docsTimestamp);
            body.addChild(getSession);
            sync.addChild(body);
            Handler.writeLog("[Session]: ЗАПРОС : " + sync);
            // and, finally send get-session request
            responder.send(Messages.buildSimpleMessage("GETSESSION",IconFactory.getText("GetSession")));

            return sync;
        }

        return null;
    }

    /**
     * A body/delete-session node means the server dropped the session: three status messages are
     * sent and true is returned. Any other response returns false without messages.
     */
    public boolean handleDeleteSession(final XmlElement response) {
        if (response.findNode("body/delete-session") != null) {

            // session is erased
            responder.send(Messages.buildSimpleMessage("PROCESSSESSION",IconFactory.getText("CanNotFindSession")));
            responder.send(Messages.buildMessage("PROCESSSESSION", "OK", IconFactory.getText("Ready")));
            responder.send(Messages.buildMessage("HANDLESESSION", "OK", IconFactory.getText("Ready")));

            return true;
        }

        return false;
    }

    /**
     * Sets or clears the wait-commit flag on each object whose replication status does not start
     * with delete/. Objects that are neither documents nor references are still saved back,
     * unchanged.
     */
    public void updateDocumentsWaitCommit(boolean isUpdate) throws ProcessingException {
        final SortableObjectSet query = database.query(new DocQuery(ReplicationStatus.class, null));

        for (int index = 0; index< query.size(); index++) {
            ReplicationStatus status = (ReplicationStatus) query.get(index);

            if (!status.status.startsWith("delete/")) {
                Object object = database.loadObject(status.doc_id);
                if (object instanceof PersistentDocument) {
                    ((PersistentDocument) object).setWaitCommit(isUpdate);
                }
                else if(object instanceof Reference)
                {
                	((Reference) object).setWaitCommit(isUpdate);
                    
                }
                database.saveObject(status.doc_id, object);
            }

        }
    }
    public BigInteger getClientId() {
        return clientId;
    }
}
