package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Import data from replication XML response to client database.
 */
public class ClientDataImporter {

    private RequestStore idResolver;
    private Map idCache = new HashMap();
    private Map externalToObjectIds = new HashMap();
    private ResponseSink outbox;
    private DataSession referenceStore;
    private DataSession dataStore;
    private ObjectQuery deleteQuery;

    /**
     *Обработчик связей между документами
     */
    private void processLinks(XmlElement root) throws ChainedException {

        int deleteCount;
        int insertCount;
        if (root == null) return;

        insertCount = 0;
        deleteCount = 0;

        Enumeration enm = root.getChildren();
        while (enm.hasMoreElements()) {
            XmlElement e = (XmlElement) enm.nextElement();

            String action = e.getTagName();

            DocLinks dl = DocLinks.fromXML(e);
            Long linkedId = (Long) idCache.get(Long.toString(dl.linkedId));
            Long targetId = (Long) idCache.get(Long.toString(dl.targetId));

            // A link is skipped without counting when either end has no entry in idCache, keyed by
            // the server id as a string.
            if (linkedId == null || targetId == null) continue;

            ObjectQuery q = new ObjectQuery(DocLinks.class, "linkedId=={0} && targetId=={1} && xstatus!={2}");
            q.setParameter(0, linkedId);
            q.setParameter(1, targetId);
            q.setParameter(2, Integer.valueOf(DocumentStatus.DELETED_LOCAL.getCode()));

            // Any existing link between the same pair that is not in local-deleted status is
            // removed first, so "link" replaces it rather than adding a duplicate, and any other
            // tag name only deletes it.
            dataStore.delete(q);

            if ("link".equals(action)) {
                // The server ids in the parsed link are overwritten with the local keys before
                // saving.
                dl.linkedId = linkedId;
                dl.targetId = targetId;
                dataStore.save(dl);
                insertCount++;
            } else {
                deleteCount++;
            }
        }

        SinkerServer.logMessage("Линков получено - " + insertCount);
        SinkerServer.logMessage("Линков удалено - " + deleteCount);
    }

    private void processOpers(XmlElement root) throws Exception{

        if (root == null) return;

        Enumeration ops = root.getChildren();
        while(ops.hasMoreElements()) {
            XmlElement op = (XmlElement) ops.nextElement();
            String code = op.getAttribute("code");

            if( !"0".equals(code) ) {
                outbox.push( ActionResult.fail("REQUOpers", "ERR", Messages.text("Error"), op.getAttribute("message")));
                continue;
            }

            String  oid = op.getAttribute("id");
            String action = this.idResolver.getOperation(oid);
            if( !"opers".equals(action) ) throw  new ServiceException(4,Messages.text("ServerRespError"));

            requestOperations(op);
        }

    }

    private void processStateCharges(XmlElement root) throws Exception {
        if (root == null) return;

        // Only the first "resp" child is handled; any others are ignored.
        Enumeration stateCharges = root.getChildren("resp");
        if(stateCharges.hasMoreElements())
        {
            XmlElement stateCharge = (XmlElement) stateCharges.nextElement();

            String code = stateCharge.getAttribute("code");
            if( !"0".equals(code) ) {
                outbox.push( ActionResult.fail("REQUStateCharges", "ERR",
                        Messages.text("Error"), stateCharge
                        .getAttribute("message")));
                return;
            }

            String  oid = stateCharge.getAttribute("id");
            String action = this.idResolver.getOperation(oid);
            if( !"state_charges".equals(action) ) throw  new ServiceException(4,Messages.text("ServerRespError"));

            requestStateCharges(stateCharge);
        }
    }

    private void processRates(XmlElement root) throws Exception {
        if (root == null) return;

        Enumeration rates = root.getChildren();
        while(rates.hasMoreElements()) {
            XmlElement rate = (XmlElement) rates.nextElement();

            String  oid    = rate.getAttribute("id");
            String action  = this.idResolver.getOperation(oid);
            // Processing stops at the first rate whose request id is unknown, and any rates after
            // it are ignored.
            if (action == null) return;
            String code = rate.getAttribute("code");
            if( !"0".equals(code) ) {
                outbox.push( ActionResult.fail("REQURates", "ERR",
                        Messages.text("Error"), rate
                        .getAttribute("message")));
                continue;
            }

            if( !"rates".equals(action) ) throw  new ServiceException(4,Messages.text("ServerRespError"));

            importRates(rate);
        }
    }

    private void processCertificates( XmlElement root ) throws Exception {
        if( root == null ) return;

        // The whole certificate table is cleared and rebuilt from the response, so an empty
        // element leaves no certificates.
        ObjectQuery q = new ObjectQuery( CertificateInfo.class, null );
        dataStore.delete( q );

        Enumeration certs = root.getChildren("cert");
        while( certs.hasMoreElements() ) {
            XmlElement cert = (XmlElement) certs.nextElement();
            CertificateInfo ci = new CertificateInfo();
            ci.keyId = cert.getAttribute("id");
            // A missing or non-numeric signGroup throws NumberFormatException after the table has
            // already been cleared.
            ci.signGroup = Integer.parseInt( cert.getAttribute("signGroup") );
            ci.cert = cert.getElement("CERTIFICATE").toString();
            dataStore.save( ci );
        }
    }

    private void processDocSignNums( XmlElement root ) throws Exception {
        if( root == null ) return;

        // register DocSignNum in the store if it is not known yet
        CachedDataStore s = (CachedDataStore) dataStore;
        if( !s.getClassNames().contains(DocSignNum.class.getName()) )
            s.addClassName( DocSignNum.class.getName() );

        ObjectQuery q = new ObjectQuery( DocSignNum.class, null );
        // Every stored entry is replaced by the received list.
        dataStore.delete( q );

        Enumeration numbers = root.getChildren("info");
        while( numbers.hasMoreElements() ) {
            XmlElement num = (XmlElement) numbers.nextElement();
            DocSignNum dsn = new DocSignNum();
            dsn.account = num.getAttribute("account");
            dsn.branchId = num.getAttribute("branch_id");
            dsn.docType = num.getAttribute("type");
            dsn.signNum = num.getAttributeInt("sign_num");
            dataStore.save( dsn );
        }
    }

    private void updateXlsTemplates(XmlElement root )  {
        if( root == null ) return;

        outbox.push( ActionResult.ok("RESPUpdXLSTemplates", Messages.text("RefreshXLSTemplates")) );

        try {
            XlsTemplateImporter.applyTemplateChanges( this.referenceStore, root );
            // The "OK" outcome is reported through ActionResult.fail with the code "OK".
            outbox.push( ActionResult.fail("RESPUpdXLSTemplates", "OK", "OK") );
        } catch (Exception e) {
            outbox.push( ActionResult.fail("RESPUpdXLSTemplates", "ERR", Messages.text("Error"), e.getMessage()) );
        }
    }

    private boolean processReferences(XmlElement root, String docType, Class itemClass  )
            throws Exception
    {
        String id;
        String oid;
        String operation;

        if( root == null ) return true;

        // The result is false when at least one reference reported a non-zero code, while the
        // other references are still processed.
        boolean retCode = true;
        Enumeration references = root.getChildren();
        while( references.hasMoreElements() ) {
            XmlElement ref = (XmlElement) references.nextElement();

            oid    = ref.getAttribute("id");
            operation  = this.idResolver.getOperation(oid);
            id = this.idResolver.getId(oid);

            if ( !"0".equals(ref.getAttribute("code")) ) {
                outbox.push(ActionResult.fail("REF", "ERR", Messages.text("Error"), ref.getAttribute("message")));
                retCode = false;
                // A failed delete still clears its pending "delete/<id>" status, so it is not sent
                // again; a failed add or update keeps its status row.
                if( "delete".equals(operation) ) markDeleted( id );
            } else {
                if ("add".equals(operation)) {
                    // The response body is re-encoded as Cp1251 before being parsed as key/value
                    // content.
                    ByteArrayInputStream ins = new ByteArrayInputStream(ref.getText().getBytes("Cp1251"));
                    KeyValueContent resp = new KeyValueContent(ins, null);
                    ClientRef cli = (ClientRef)dataStore.load(new Long (id));
                    // Budget items return their new external id under key "10"; every other
                    // reference type returns it under "ID".
                    if ("budget_item".equals(docType))
                        cli.setExternalId(Long.parseLong((String)resp.getValue("10")));
                    else
                        cli.setExternalId(Long.parseLong((String)resp.getValue("ID")));
                    cli.setVersion(Integer.parseInt((String)resp.getValue("V")));
                    dataStore.save(new Long (id), cli);
                    // Once the server has confirmed an add, the pending ReplicationStatus row for
                    // this local object is dropped.
                    ObjectQuery q = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, new Long(id));
                    dataStore.delete(q);
                } else if ("update".equals(operation)) {
                    ByteArrayInputStream ins = new ByteArrayInputStream(ref.getText().getBytes("Cp1251"));
                    KeyValueContent resp = new KeyValueContent(ins, null);
                    // For an update, the id from the request store is compared with externalId, so
                    // only an object that already has a server id is found; if none matches,
                    // nothing changes and the status row stays.
                    ObjectQuery q = new ObjectQuery (itemClass, "externalId=={0}").setParameter(0, new Long(id));
                    ObjectSet set = dataStore.find(q);
                    if(set.size() > 0)
                    {
                        ClientRef cli = (ClientRef)set.get(0);
                        cli.setExternalId(Long.parseLong(id));
                        cli.setVersion(Integer.parseInt((String)resp.getValue("V")));
                        dataStore.save(set.getId(0), cli);
                        q = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, set.getId(0));
                        dataStore.delete(q);
                    }
                } else if ("delete".equals(operation)) markDeleted( id );
                else throw  new ServiceException(4, Messages.text("ServerRespError"));
            }
        }
        return retCode;
    }

    private void markDeleted( String externalId ) throws ChainedException {
        // Pending deletions are stored with status "delete/" followed by the external id, for
        // example "delete/123".
        ObjectQuery q = new ObjectQuery(ReplicationStatus.class,"status=={0}").setParameter(0,"delete/" + externalId) ;
        dataStore.delete(q);
    }

    /*
    Обработчики сообщений
     */
    private void processDocDelete( XmlElement root ) throws Exception {
        String localId;
        Long key;

        SinkerServer.logMessage("[ServerResp] : DELETE");

        ByteArrayInputStream ins = new ByteArrayInputStream(root.getText().getBytes("Cp1251"));
        KeyValueContent resp = new KeyValueContent(ins, null);

        localId = idResolver.getId( root.getAttribute("id") );
        key = (Long)idCache.get(localId);

        // Status 28 keeps the document and only updates its status, version and "H"; any other
        // status removes the document and its id mapping.
        if(Integer.parseInt(resp.getString("ST")) == 28) {
            PersistentDocument item = (PersistentDocument)dataStore.load(key);

            item.setStatus(Integer.parseInt(resp.getString("ST")));
            item.setVersion(Integer.parseInt(resp.getString("V")));
            item.setAttribule("H", resp.getString("H"));

            dataStore.save(key, item);

            // deleteQuery is shared and rebound with the document key before each use, so it must
            // not be used by two calls at once.
            deleteQuery.bindParameter(0, key);
            dataStore.delete( deleteQuery );

            SinkerServer.logMessage("Изменен статус док-та по запросу c id: "+root.getAttribute("id")+" и ответу: "+root);
        } else {
            dataStore.remove(key);
            deleteQuery.bindParameter(0, key);
            dataStore.delete( deleteQuery );
            // This removes the IdMapClass row saved in processInsert, whose object id was kept in
            // externalToObjectIds.
            dataStore.remove( (Long)externalToObjectIds.get(localId) );

            // Both in-memory maps must be cleared together, or later lookups by this id would find
            // a removed object.
            idCache.remove( localId );
            externalToObjectIds.remove( localId );

            SinkerServer.logMessage("Удален док-т по запросу c id: " + root.getAttribute("id") + " и ответу: " + root);
        }
    }

    private void processReadMark( XmlElement root ) throws ChainedException {
        String localId;
        Long key;

        localId = idResolver.getId( root.getAttribute("id") );
        key = (Long)idCache.get(localId);

        deleteQuery.bindParameter(0, key);
        dataStore.delete( deleteQuery );

        SinkerServer.logMessage("Поставлена пометка о прочтении документа c id: "+root.getAttribute("id")+" и ответу: "+root);
    }

    private void processInsert( XmlElement root ) throws Exception {
        String externalId;
        Long key;

        SinkerServer.logMessage("[ServerResp] : INSERT");

        ByteArrayInputStream ins = new ByteArrayInputStream(root.getText().getBytes("Cp1251"));
        KeyValueContent resp = new KeyValueContent(ins, null);

        // For an insert, the local key comes from the request sequence, because the document has
        // no server id yet.
        key = idResolver.getSequence( root.getAttribute("id") );

        PersistentDocument item = (PersistentDocument)dataStore.load(key);

        externalId = resp.getString("ID");
        item.setExternalID(externalId);

        item.setStatus(Integer.parseInt(resp.getString("ST")));
        item.setVersion(Integer.parseInt(resp.getString("V")));

        item.setAttribule("H",   resp.getString("H"));
        item.setAttribule("SGS", resp.getString("SGS"));
        item.setAttribule("M",   resp.getString("M"));
        item.setAttribule("BID", resp.getString("BID"));

        if(item.getType().startsWith("doc/delivery")) {
            String chid = resp.getString("CHID");
            if (chid != null && !chid.isEmpty()){
                // For delivery documents, a non-empty CHID replaces the second element of the
                // content array.
                item.getContent()[1] = chid;
            }
        }

        dataStore.save(key, item);

        // The new server id is mapped to the local key both in memory and as a persisted
        // IdMapClass, so later update and delete responses can find the document.
        idCache.put(externalId, key);
        IdMapClass m = new IdMapClass(externalId, key);
        Long oid = dataStore.save(m);
        externalToObjectIds.put( externalId, oid );

        deleteQuery.bindParameter(0, key);
        dataStore.delete( deleteQuery );

        SinkerServer.logMessage("Добавлен док-т по запросу c id: "+root.getAttribute("id")+" и ответу: "+root);
    }

    private void processUpdate( XmlElement root ) throws Exception {
        String localId;
        Long key;

        SinkerServer.logMessage("[ServerResp] : UPDATE");

        ByteArrayInputStream ins = new ByteArrayInputStream(root.getText().getBytes("Cp1251"));
        KeyValueContent resp = new KeyValueContent(ins, null);

        localId = idResolver.getId( root.getAttribute("id") );
        // The document is looked up by the server id in idCache; an id that was never inserted or
        // loaded gives a null key.
        key = (Long)idCache.get(localId);

        PersistentDocument item = (PersistentDocument)dataStore.load(key);

        item.setStatus(Integer.parseInt(resp.getString("ST")));

        SinkerServer.logMessage("[ServerResp] : UPDATE-->ST = "+ resp.getString("ST"));

        item.setVersion(Integer.parseInt(resp.getString("V")));

        item.setAttribule("H", resp.getString("H"));
        item.setAttribule("SGS", resp.getString("SGS"));
        String sgm = resp.getString("SGM");
        // SGM is applied only when it is present and non-empty; otherwise the existing sign groups
        // are kept.
        if(sgm != null && sgm.length() != 0)
            item.setSignGroups(Integer.parseInt(sgm));
        item.setAttribule("M", resp.getString("M"));
        item.setAttribule("C", resp.getString("C"));
        item.setAttribule("CC", resp.getString("CC"));
        item.setAttribule("BID", resp.getString("BID"));

        dataStore.save(key, item);

        deleteQuery.bindParameter(0, key);
        dataStore.delete(deleteQuery);

        SinkerServer.logMessage("Обновлен док-т по запросу c id: "+root.getAttribute("id")+" и ответу: "+root);
    }

}
