/*
 * Collects pending replication records from the client database and turns them into an XML package
 * of request elements for the server side of the service. addReplicationDocs wraps groups of
 * related documents (payments, payment apps, refusals, confirmations, cash requests, some
 * deletions) into transaction elements and records every internal id it emits in processedIds.
 * prepareDocPackage then emits one set of requests per remaining replication record, skipping ids
 * already in processedIds, and adds link add and delete requests at the end. Request packets come
 * from RequestFactory.newRequest and are registered in idRegistry. A document inserted in the same
 * package is referenced by the id attribute of its insert request ("ref"); a document the server
 * already knows is referenced by its external id.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.security.KeyStoreManager;
import com.melrinia.security.SecurityGuard;
import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Формирует XML-пакет запросов на вызов методов онлайновой части сервиса для репликации документов, с клиента на сервер. <p>
 * Собирает записи из базы клиента и строит с помощью них XML.
 * </p>
 */
public class ClientRequestDocumentGatherer {
    /**
     * Client database that supplies replication records, documents, links, signatures and id
     * mappings. When it is null, both public builders return without adding any request.
     */
    private DatabaseSession database;
    /**
     * Receives the start entry and the summary entry written by prepareDocPackage.
     */
    private ResponseSink journal;
    /**
     * Time value supplied by the caller. buildSignElements writes it as the ts attribute of every
     * delivery element and appends its bytes at the end of the data signed with the local key.
     */
    private String timestamp;
    /**
     * Request packets are registered here, with the internal id they concern when the two-argument
     * addRequest is used.
     */
    private RequestStore idRegistry;
    /**
     * Internal ids (as Long) of documents and link targets already emitted inside a transaction.
     * The per-document handlers and linksXml check it so the same document is not sent twice on
     * this instance.
     */
    private List processedIds = new ArrayList<>();
    /**
     * Maps an internal document id to the id attribute of the request that carries its insert_doc.
     * It is filled only by the three plain insert handlers, and read by insertDocXml
     * (channel_req_id) and linksXml.
     */
    private Map externalIds = new HashMap<>();
    /**
     * Maps an internal document id to the request id of its insert_doc, filled only by
     * createLinkedTransaction. The cash request builders read it to point a link at a document
     * inserted earlier in the same run.
     */
    private Map linkedTransactionIds = new HashMap<>();

    /**
     * Stores the collaborators. The lists and maps above start empty and keep growing across
     * calls, so one instance accumulates state over both builders.
     */
    public ClientRequestDocumentGatherer(ResponseSink citizen, String now, RequestStore lineCup, DatabaseSession notebook) {
        journal = citizen;
        timestamp = now;
        database = notebook;
        idRegistry = lineCup;
    }

    /**
     * Adds transaction elements to response for records whose related documents must travel
     * together. Each create* builder loads the document or its links, returns early when the
     * record does not concern it, and marks what it emits in processedIds.
     */
    public void addReplicationDocs(RequestFactory factory, XmlElement response) throws Exception {
        // With no database there is nothing to read, and the response is left unchanged.
        if (database == null) {
            return;
        }
        // Replication records point at objects of several schemas. extractSchemaId of doc_id is
        // compared with this value so that only PersistentDocument records are handled here.
        int documentId = database.getSchemaId(PersistentDocument.class.getName());
        // Both plain inserts and inserts that carry signatures are taken. The builders check for
        // insert.sign themselves to decide whether to add sign_doc requests.
        SortableObjectSet changes = database.query(new ObjectQuery(ReplicationStatus.class,
                "status=={0} || status=={1}", "insert", "insert.sign"));
        int size = changes.size();
        // Each of the four builders decides on its own, by document type or by link query, whether
        // the record concerns it.
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus change = (ReplicationStatus) changes.getObject(idx);
            if (documentId == database.extractSchemaId(change.doc_id)) {
                createPaymentAppTransaction(factory, response, change);
                createPaymentTransaction(factory, response, change);
                createRefuseTransaction(factory, response, change);
                createConfirmationTransaction(factory, response, change);
            }
        }
        // Cash requests run in a second pass over the same set. By then createLinkedTransaction
        // has stored every payment and payment app it inserted in linkedTransactionIds, so a cash
        // request link can use those request ids.
        size = changes.size();
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus change = (ReplicationStatus) changes.getObject(idx);
            if (documentId == database.extractSchemaId(change.doc_id)) {
                createCashRequestTransaction(factory, response, change);
            }
        }
        // Updates, with or without signatures, are offered to the payment and cash request update
        // builders. Each builder returns at once unless the document type matches.
        SortableObjectSet updates = database.query(new ObjectQuery(ReplicationStatus.class,
                "status=={0} || status=={1}", "update", "update.sign"));
        size = updates.size();
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus update = (ReplicationStatus) updates.getObject(idx);
            if (documentId == database.extractSchemaId(update.doc_id)) {
                createPaymentUpdateTransaction(factory, response, update);
                createCashRequestUpdateTransaction(factory, response, update);
            }
        }
        // Status changes are grouped here only for payment apps; other status changes are left to
        // prepareDocPackage.
        SortableObjectSet states = database.query(new ObjectQuery(ReplicationStatus.class, "status=={0}", "change_status"));
        size = states.size();
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus state = (ReplicationStatus) states.getObject(idx);
            if (documentId == database.extractSchemaId(state.doc_id)) {
                createPaymentAppStatusTransaction(factory, response, state);
            }
        }
        // Deletions of documents whose type starts with doc/delivery_ are emitted first, each as
        // update, signatures and delete in one transaction.
        SortableObjectSet deletions = database.query(new ObjectQuery(ReplicationStatus.class, "status=={0}", "delete"));
        size = deletions.size();
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus deletion = (ReplicationStatus) deletions.getObject(idx);
            if (documentId == database.extractSchemaId(deletion.doc_id)) {
                PersistentDocument doomed = (PersistentDocument) database.load(deletion.doc_id);
                // A document without a type is skipped here and is handled later as a plain
                // delete.
                if ((doomed.getType() != null) && doomed.getType().startsWith("doc/delivery_")) {
                    response.addChild(createDeleteTransaction(factory, doomed, deletion.doc_id));
                }
            }
        }
        // A second pass over the same deletions puts the channels settings deletions after every
        // delivery deletion in the response. Deletions of other types are left to
        // prepareDocPackage.
        size = deletions.size();
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus deletion = (ReplicationStatus) deletions.getObject(idx);
            if (documentId == database.extractSchemaId(deletion.doc_id)) {
                PersistentDocument doomed = (PersistentDocument) database.load(deletion.doc_id);
                if ("doc/channels_settings".equals(doomed.getType())) {
                    response.addChild(createDeleteTransaction(factory, doomed, deletion.doc_id));
                }
            }
        }
    }

    /**
     * <p>Формирует корневой элемент doc XML-пакета для отправки онлайновой части сервиса.</p>
     * <p>В пакет включается набор вызовов удаления, вставки, обновления документов и подписей к ним. </p>
     *
     * @param factory создаёт элементы запросов
     * @return сформированный пакет XML
     */
    public XmlElement prepareDocPackage(RequestFactory factory) throws Exception {
        // Root element that every request, transaction and link request is appended to; it is
        // returned even when nothing was added.
        XmlElement response = new XmlElement("doc");
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : DATABASE = " + database);
        if (database == null) {
            return response;
        }
        // Progress entry written before the database is scanned.
        journal.push(ActionResult.ok("REQUDocs", Messages.getMessage("PrepareDocPkg")));
        // A null filter selects every replication record, whatever its status; unknown statuses
        // are rejected in the switch below.
        SortableObjectSet changes = database.query(new ObjectQuery(ReplicationStatus.class, null));
        SinkerServer.logMessage("Получен список документов для синхронизации");
        int documentId = database.getSchemaId(PersistentDocument.class.getName());
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : repStatusSet.getObjectCount() = " + changes.size());
        int created = 0;
        int edits = 0;
        int killed = 0;
        int signed = 0;
        int states = 0;
        int reads = 0;
        // Each record of a PersistentDocument is loaded and paired with its status. The pairs are
        // then processed in the order that PendingDocumentList.items returns.
        PendingDocumentList docs = new PendingDocumentList();
        int size = changes.size();
        for (int idx = 0; idx < size; idx++) {
            ReplicationStatus change = (ReplicationStatus) changes.getObject(idx);
            Long docId = change.doc_id;
            if (documentId == database.extractSchemaId(docId)) {
                PersistentDocument document = (PersistentDocument) database.load(docId);
                PendingDocument entry = new PendingDocument();
                entry.setStatus(change);
                entry.setDocument(document);
                docs.add(entry);
            }
        }
        // The second loop works on the collected pairs, so all documents are loaded before the
        // first request is built.
        Vector items = docs.items();
        size = items.size();
        for (int idx = 0; idx < size; idx++) {
            PendingDocument item = (PendingDocument) items.elementAt(idx);
            PersistentDocument document = item.getDocument();
            ReplicationStatus change = item.getStatus();
            Long docId = change.doc_id;
            SinkerServer.logMessage("[ClientRequestDocumentGather] : pd.getStatus() --> " + document.getStatus());
            SinkerServer.logMessage("[ClientRequestDocumentGather] : rs.status --> " + change.status);
            // Compound statuses increase more than one counter. For example, insert.sign counts as
            // one created and one signed document, and update.change_status counts as one edit and
            // one state change.
            switch (change.status) {
                case "insert":
                    insertDocument(response, factory, document, docId);
                    created++;
                    break;
                case "insert.sign":
                    insertDocumentSign(response, factory, document, docId);
                    created++;
                    signed++;
                    break;
                case "insert.change_status":
                    insertChangeStatus(response, factory, document, docId);
                    created++;
                    states++;
                    break;
                case "update":
                    updateDocument(response, factory, document, docId);
                    edits++;
                    break;
                case "update.sign":
                    updateDocumentSign(response, factory, document, docId);
                    edits++;
                    signed++;
                    break;
                case "update.change_status":
                    updateChangeStatus(response, factory, document, docId);
                    edits++;
                    states++;
                    break;
                case "change_status":
                    changeDocState(response, factory, document, docId);
                    states++;
                    break;
                case "sign":
                    signDocument(response, factory, document, docId);
                    signed++;
                    break;
                case "delete":
                    deleteDocument(response, factory, document, docId);
                    killed++;
                    break;
                case "read":
                    readDocument(response, factory, document, docId);
                    reads++;
                    break;
                // An unknown status throws ServiceException code 4, so the whole package is
                // abandoned rather than sent partially.
                default:
                    SinkerServer.logMessage("Unknown replication status: " + change.status);
                    throw new ServiceException(4, "Unknown replication status: " + change.status);
            }
        }
        // Link records are emitted after all document requests, with deletions before additions.
        // Their ends can then refer to documents inserted earlier in the same package.
        String[] phases = {"delete", "add"};
        for (int phase = 0; phase < phases.length; phase++) {
            // Each link becomes its own request, registered under the link's internal id. The
            // links of one phase come out in Hashtable enumeration order, which is not defined.
            Hashtable links = linksXml(phases[phase]);
            Enumeration keys = links.keys();
            while (keys.hasMoreElements()) {
                XmlElement packet = factory.newRequest();
                Long linkId = (Long) keys.nextElement();
                packet.addChild((XmlElement) links.get(linkId));
                idRegistry.addRequest(packet, linkId);
                response.addChild(packet);
            }
        }
        // The localized summary receives only the first four counters. States appear only in the
        // slash-separated value below, and reads appear only in the log line.
        String info = Messages.getMessage("SyncStateInfo_1", new Object[]
                {Integer.toString(created), Integer.toString(edits), Integer.toString(killed), Integer.toString(signed)
                });
        // For 4 inserts, one of them insert.sign, and 2 deletes, this value is 4/0/2/1/0.
        journal.push(ActionResult.fail("REQUDocs", "OK", created + "/" + edits + "/" + killed + "/" + signed + "/" + states, info));
        SinkerServer.logMessage("Запрос на вставку: " + created + ", обновление: " + edits + ", удаление: " + killed + ", подпись: " + signed + ", изменение статуса: " + states + ", прочитано: " + reads + " документов");
        return response;
    }

    /**
     * Handles a new document: it sends an insert_doc, then save_rcpt when the recipient changed,
     * then one request per attachment change. Every request is registered under docId, and the
     * whole step is skipped when the document was already sent inside a transaction.
     */
    private void insertDocument(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : insert");
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        response.addChild(packet);
        // The id attribute of the request packet identifies the new document within this package.
        // The follow-up requests pass it as ref because the document has no external id yet.
        String externalId = packet.getAttribute("id");
        // Stored so that insertDocXml for a later delivery and linksXml can refer to this document
        // by request id.
        externalIds.put(docId, externalId);
        idRegistry.addRequest(packet, docId);
        // Returns null when the recipient flag is absent or "0"; in that case no save_rcpt request
        // is sent.
        XmlElement request = saveRecipientXml(document, externalId);
        if (request != null) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild(request);
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
        // Each insert_attach or delete_attach element is wrapped in its own request.
        Enumeration children = attachmentsXml(document, externalId);
        while (children.hasMoreElements()) {
            XmlElement packet3 = factory.newRequest();
            packet3.addChild((XmlElement) children.nextElement());
            response.addChild(packet3);
            idRegistry.addRequest(packet3, docId);
        }
    }

    /**
     * Same sequence as insertDocument, followed by one sign_doc request per stored signature.
     */
    private void insertDocumentSign(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : insert.sign");
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        response.addChild(packet);
        String externalId = packet.getAttribute("id");
        externalIds.put(docId, externalId);
        idRegistry.addRequest(packet, docId);
        XmlElement request = saveRecipientXml(document, externalId);
        if (request != null) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild(request);
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
        Enumeration children = attachmentsXml(document, externalId);
        while (children.hasMoreElements()) {
            XmlElement packet3 = factory.newRequest();
            packet3.addChild((XmlElement) children.nextElement());
            response.addChild(packet3);
            idRegistry.addRequest(packet3, docId);
        }
        // Signatures reference the document through ref to the insert request, because the server
        // assigns the external id only when the insert is applied.
        children = buildSignElements(document, externalId, docId);
        while (children.hasMoreElements()) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild((XmlElement) children.nextElement());
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
    }

    /**
     * Same sequence as insertDocument, followed by a change_doc_state request that references the
     * new document by ref.
     */
    private void insertChangeStatus(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : insert.change_status");
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        response.addChild(packet);
        String externalId = packet.getAttribute("id");
        externalIds.put(docId, externalId);
        idRegistry.addRequest(packet, docId);
        XmlElement request = saveRecipientXml(document, externalId);
        if (request != null) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild(request);
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
        Enumeration children = attachmentsXml(document, externalId);
        while (children.hasMoreElements()) {
            XmlElement packet3 = factory.newRequest();
            packet3.addChild((XmlElement) children.nextElement());
            response.addChild(packet3);
            idRegistry.addRequest(packet3, docId);
        }
        // Unlike the recipient and attachment steps, the state change request is always added.
        XmlElement packet2 = factory.newRequest();
        packet2.addChild(changeStateXml(document, externalId));
        response.addChild(packet2);
        idRegistry.addRequest(packet2, docId);
    }

    /**
     * Handles an existing document. The update_doc, save_rcpt and attachment elements carry the
     * external id instead of a ref. These packets are registered through the one-argument
     * addRequest, without docId.
     */
    private void updateDocument(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : update");
        XmlElement packet = factory.newRequest();
        packet.addChild(updateDocXml(document));
        response.addChild(packet);
        idRegistry.addRequest(packet);
        // Passing null makes saveRecipientXml and attachmentsXml use doc_id with the document's
        // external id.
        XmlElement request = saveRecipientXml(document, null);
        if (request != null) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild(request);
            response.addChild(packet2);
            idRegistry.addRequest(packet2);
        }
        Enumeration children = attachmentsXml(document, null);
        while (children.hasMoreElements()) {
            XmlElement packet3 = factory.newRequest();
            packet3.addChild((XmlElement) children.nextElement());
            response.addChild(packet3);
            idRegistry.addRequest(packet3);
        }
    }

    /**
     * Same as updateDocument, but every packet is registered under docId, and the stored
     * signatures are added with the external id.
     */
    private void updateDocumentSign(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : update.sign");
        XmlElement packet = factory.newRequest();
        packet.addChild(updateDocXml(document));
        response.addChild(packet);
        idRegistry.addRequest(packet, docId);
        XmlElement request = saveRecipientXml(document, null);
        if (request != null) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild(request);
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
        Enumeration children = attachmentsXml(document, null);
        while (children.hasMoreElements()) {
            XmlElement packet3 = factory.newRequest();
            packet3.addChild((XmlElement) children.nextElement());
            response.addChild(packet3);
            idRegistry.addRequest(packet3, docId);
        }
        children = buildSignElements(document, null, docId);
        while (children.hasMoreElements()) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild((XmlElement) children.nextElement());
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
    }

    /**
     * Same as updateDocument plus a change_doc_state request. The last packet is registered
     * without docId while the earlier ones carry it.
     */
    private void updateChangeStatus(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : update.change_status");
        XmlElement packet = factory.newRequest();
        packet.addChild(updateDocXml(document));
        response.addChild(packet);
        idRegistry.addRequest(packet, docId);
        XmlElement request = saveRecipientXml(document, null);
        if (request != null) {
            XmlElement packet2 = factory.newRequest();
            packet2.addChild(request);
            response.addChild(packet2);
            idRegistry.addRequest(packet2, docId);
        }
        Enumeration children = attachmentsXml(document, null);
        while (children.hasMoreElements()) {
            XmlElement packet3 = factory.newRequest();
            packet3.addChild((XmlElement) children.nextElement());
            response.addChild(packet3);
            idRegistry.addRequest(packet3, docId);
        }
        XmlElement packet2 = factory.newRequest();
        packet2.addChild(changeStateXml(document, null));
        response.addChild(packet2);
        idRegistry.addRequest(packet2);
    }

    /**
     * Emits one sign_doc request per stored signature of an existing document, referenced by its
     * external id. It does not consult processedIds.
     */
    private void signDocument(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        SinkerServer.logMessage("[ClientRequ] : sign");
        Enumeration children = buildSignElements(document, null, docId);
        while (children.hasMoreElements()) {
            XmlElement packet = factory.newRequest();
            packet.addChild((XmlElement) children.nextElement());
            response.addChild(packet);
            idRegistry.addRequest(packet, docId);
        }
    }

    /**
     * docId is a primitive here. contains boxes it to Long, so it matches the Long values stored
     * by the transaction builders.
     */
    private void deleteDocument(XmlElement response, RequestFactory factory, PersistentDocument document, long docId) {
        if (processedIds.contains(docId)) {
            return;
        }
        XmlElement packet = factory.newRequest();
        packet.addChild(deleteDocXml(document));
        response.addChild(packet);
        idRegistry.addRequest(packet);
    }

    /**
     * Sends a read notice for the document, referenced by its external id.
     */
    private void readDocument(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) {
        if (processedIds.contains(docId)) {
            return;
        }
        XmlElement packet = factory.newRequest();
        packet.addChild(readXml(document));
        response.addChild(packet);
        idRegistry.addRequest(packet);
    }

    /**
     * Sends only a change_doc_state request for an existing document. It is also called from
     * createPaymentAppStatusTransaction with a transaction element as the parent.
     */
    private void changeDocState(XmlElement response, RequestFactory factory, PersistentDocument document, Long docId) throws Exception {
        if (processedIds.contains(docId)) {
            return;
        }
        SinkerServer.logMessage("[ClientRequ] : change_doc_state");
        XmlElement packet = factory.newRequest();
        packet.addChild(changeStateXml(document, null));
        response.addChild(packet);
        idRegistry.addRequest(packet);
    }

    /**
     * Deletion is identified by type and external id only.
     */
    private XmlElement deleteDocXml(PersistentDocument document) {
        XmlElement packet = new XmlElement("delete_doc");
        packet.setAttribute("type", document.getType());
        packet.setAttribute("id", document.getExternalID());
        SinkerServer.logMessage("Удаление " + packet);
        return packet;
    }

    /**
     * Builds update_doc with the external id. The optional CC and OA attributes become comment and
     * observe_address.
     */
    private XmlElement updateDocXml(PersistentDocument document) throws Exception {
        XmlElement packet = new XmlElement("update_doc");
        packet.setAttribute("type", document.getType());
        packet.setAttribute("id", document.getExternalID());
        if (document.getAttribule("CC") != null) {
            packet.setAttribute("comment", document.getAttribule("CC"));
        }
        if (document.getAttribule("OA") != null) {
            packet.setAttribute("observe_address", document.getAttribule("OA"));
        }
        // Content is converted to a structure by RecordConverter and written as Cp1251 text inside
        // the element.
        packet.setText(encodeContent(RecordConverter.toStruct(document.getContent(), document.getType())));
        SinkerServer.logMessage("Обновление " + packet);
        return packet;
    }

    /**
     * Builds insert_doc without an id. The server-side identity comes from the wrapping request's
     * id attribute.
     */
    private XmlElement insertDocXml(PersistentDocument document) throws Exception {
        XmlElement packet = new XmlElement("insert_doc");
        packet.setAttribute("type", document.getType());
        if (document.getAttribule("CC") != null) {
            packet.setAttribute("comment", document.getAttribule("CC"));
        }
        if (document.getAttribule("OA") != null) {
            packet.setAttribute("observe_address", document.getAttribule("OA"));
        }
        // A status of 9003 adds is_pattern="true" to the insert.
        if (document.getStatus() == 9003) {
            packet.setAttribute("is_pattern", "true");
        }
        packet.setText(encodeContent(RecordConverter.toStruct(document.getContent(), document.getType())));
        // For delivery types, content slot 1 holds, as a string, the internal id of a related
        // document. If that document was inserted earlier by a plain insert handler, its request
        // id is sent as channel_req_id; otherwise the attribute is omitted. A non-numeric slot
        // makes the Long constructor throw NumberFormatException.
        if (document.getType().startsWith("doc/delivery")) {
            String channelRequestId = (String) document.getContent()[1];
            String requestId = (String) externalIds.get(new Long(channelRequestId));
            if (requestId != null) {
                packet.setAttribute("channel_req_id", requestId);
            }
        }
        SinkerServer.logMessage("Вставка " + packet);
        return packet;
    }

    /**
     * Returns one sign_doc element per DocumentSign stored for internalId. docId is the request id
     * of an insert in the same package, or null for a document already on the server. Each element
     * carries the stored signature and a delivery signature computed here with the local key.
     */
    private Enumeration buildSignElements(PersistentDocument document, String docId, Long internalId) throws Exception {
        ObjectQuery signQuery = new ObjectQuery(DocumentSign.class, "docId=={0}", internalId);
        Enumeration signs = database.query(signQuery).enumerate();
        Vector list = new Vector();
        while (signs.hasMoreElements()) {
            XmlElement packet = new XmlElement("sign_doc");
            packet.setAttribute("type", document.getType());
            // A null docId means the document already has an external id. Otherwise ref points to
            // its insert request in this package.
            if (docId == null) {
                packet.setAttribute("id", document.getExternalID());
            } else {
                packet.setAttribute("ref", docId);
            }
            DocumentSign signature = (DocumentSign) signs.nextElement();
            // The stored signature is copied as is: its timestamp, its key id and its bytes in
            // Base64.
            XmlElement xsignature = new XmlElement("signature");
            xsignature.setAttribute("ts", signature.timestamp);
            xsignature.setAttribute("keyId", signature.keyId);
            xsignature.setText(Base64Encoder.encode(signature.sign));
            packet.addChild(xsignature);
            // The delivery element is rebuilt for every stored signature, so each carries its own
            // signed buffer.
            XmlElement delivery = new XmlElement("delivery");
            delivery.setAttribute("ts", timestamp);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The signed buffer starts with the encoded record of the document content.
            byte[] stream = RecordConverter.buildRecord(document.getType(), document.getContent()).getEncoded();
            SinkerServer.logMessage(new String(stream));
            buffer.write(stream);
            // Next come the attachments listed in attribute A, in the order their EncodedText
            // entries appear.
            String attributes = document.getAttribule("A");
            if ((attributes != null) && (attributes.length() > 0)) {
                try {
                    // Attribute A holds consecutive Cp1251 EncodedText records. Each record
                    // carries an ID, and a new reader is created on the same stream for the next
                    // record until none remains.
                    ByteArrayInputStream input = new ByteArrayInputStream(attributes.getBytes("Cp1251"));
                    EncodedText cover = new EncodedText(input, "Cp1251");
                    while (cover.remaining() > 0) {
                        Long attachmentId = new Long((String) cover.getString("ID"));
                        Attachment attachment = (Attachment) database.load(attachmentId);
                        // Plain attachments are appended as raw bytes. Other types are parsed into
                        // their record template and re-encoded, so the bytes follow the template
                        // encoding.
                        if (attachment.getType().equals("doc/attach")) {
                            buffer.write(attachment.getBytes());
                        } else {
                            DocumentContent record = RecordConverter.getTemplate(attachment.getType());
                            record.parseFrom(new ByteArrayInputStream(attachment.getBytes()));
                            buffer.write(record.getEncoded());
                        }
                        cover = new EncodedText(input, "Cp1251");
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            // The tail is the signature timestamp, the stored signature bytes and this gatherer's
            // timestamp, in that order. The order of all writes defines the signed bytes, and
            // changing it changes the resulting signature.
            buffer.write(signature.timestamp.getBytes());
            buffer.write(signature.sign);
            buffer.write(timestamp.getBytes());
            KeyStoreManager guard = SecurityGuard.getInstance();
            byte[] buff = buffer.toByteArray();
            // The key store decides the signing call: signWithParams when isTrustSignSupported2
            // reports support for its URL, plain sign otherwise.
            byte[] dsig = guard.isTrustSignSupported2(guard.getKeyStoreUrl())
                    ? guard.signWithParams(buff, null, false)
                    : guard.sign(buff);
            delivery.setText(Base64Encoder.encode(dsig));
            packet.addChild(delivery);
            list.addElement(packet);
        }
        return list.elements();
    }

    /**
     * Builds change_doc_state with the numeric status and a motive taken from the history
     * attribute H. docId chooses between doc_id (external id) and ref (request id).
     */
    private XmlElement changeStateXml(PersistentDocument document, String docId) throws Exception {
        XmlElement packet = new XmlElement("change_doc_state");
        if (docId == null) {
            packet.setAttribute("doc_id", document.getExternalID());
        } else {
            packet.setAttribute("ref", docId);
        }
        packet.setAttribute("doc_type", document.getType());
        packet.setAttribute("doc_state", Integer.toString(document.getStatus()));
        String history = document.getAttribule("H");
        // The motive is the text after the last "5=" up to the next tab. For H =
        // "1=a\t5=old\t5=new reason\t" this yields "new reason". H must be non-null and hold such
        // a tab-terminated field.
        int section = history.lastIndexOf("5=");
        // значение поля "5=" в истории заканчивается символом табуляции
        packet.setAttribute("motive", history.substring(section + 2, history.indexOf(9, section)));
        SinkerServer.logMessage("Изменение статуса " + packet);
        return packet;
    }

    /**
     * A read notice carries only the external id and the type.
     */
    private XmlElement readXml(PersistentDocument document) {
        XmlElement received = new XmlElement("read");
        received.setAttribute("doc_id", document.getExternalID());
        received.setAttribute("doc_type", document.getType());
        SinkerServer.logMessage("Документ прочитан " + received);
        return received;
    }

    /**
     * Returns null unless attribute RCPT_CH is present and not "0". Otherwise it builds save_rcpt
     * with the recipient from RCPT, addressed by external id or by ref.
     */
    private XmlElement saveRecipientXml(PersistentDocument document, String docId) throws Exception {
        String recipientFlag = document.getAttribule("RCPT_CH");
        if ((recipientFlag == null) || recipientFlag.equals("0")) {
            return null;
        }
        XmlElement packet = new XmlElement("save_rcpt");
        packet.setAttribute("doc_type", document.getType());
        packet.setAttribute("recipient", document.getAttribule("RCPT"));
        if (docId == null) {
            packet.setAttribute("doc_id", document.getExternalID());
        } else {
            packet.setAttribute("ref", docId);
        }
        return packet;
    }

    /**
     * Turns the comma-separated attribute AH into insert_attach and delete_attach elements. Names
     * come from attribute A, and docId chooses ref or doc_id for inserts as in the other builders.
     */
    private Enumeration attachmentsXml(PersistentDocument document, String docId) throws ChainedException {
        // This element only collects the results. Its children are returned as an Enumeration and
        // the element itself is never sent.
        XmlElement packet = new XmlElement("cover");
        SinkerServer.logMessage("Обработка вложений");
        SinkerServer.logMessage("A=" + document.getAttribule("A"));
        SinkerServer.logMessage("AH=" + document.getAttribule("AH"));
        String attachments = document.getAttribule("AH");
        // Without AH there are no attachment changes, and an empty enumeration is returned.
        if (attachments == null) {
            return packet.childElements();
        }
        // Maps attachment id strings to names, read from the same Cp1251 EncodedText stream format
        // that buildSignElements reads.
        Hashtable names = new Hashtable();
        String buffer = document.getAttribule("A");
        if ((buffer != null) && (buffer.length() > 0)) {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(buffer.getBytes("Cp1251"));
                EncodedText encoder = new EncodedText(input, "Cp1251");
                while (encoder.remaining() > 0) {
                    names.put(encoder.getString("ID"), encoder.getString("NAME"));
                    encoder = new EncodedText(input, "Cp1251");
                }
            } catch (IOException ioe) {
            }
        }
        StringTokenizer tokens;
        // A token starting with # is an attachment to insert, with its id after the #. Any other
        // token is an id to delete. For example, "#12,34" yields insert_attach for attachment 12
        // and delete_attach for 34.
        for (tokens = new StringTokenizer(attachments, ","); tokens.hasMoreTokens(); ) {
            String val = tokens.nextToken();
            if (val.startsWith("#")) {
                // The attachment object is loaded by the id after the #, so its content type and
                // bytes can be sent.
                Attachment xml = (Attachment) database.load(new Long(val.substring(1)));
                XmlElement cover = new XmlElement("insert_attach");
                if (docId == null) {
                    cover.setAttribute("doc_id", document.getExternalID());
                } else {
                    cover.setAttribute("ref", docId);
                }
                cover.setAttribute("name", names.get(val.substring(1)));
                cover.setAttribute("doc_type", document.getType());
                cover.setAttribute("id", val.substring(1));
                cover.setAttribute("content_type", xml.getType());
                SinkerServer.logMessage("Добавление вложения: " + cover);
                cover.setText(Base64Encoder.encode(xml.getBytes()));
                packet.addChild(cover);
            } else {
                // Deletions always use the document's external id and never the ref passed in
                // docId.
                XmlElement cover = new XmlElement("delete_attach");
                cover.setAttribute("id", val);
                cover.setAttribute("doc_id", document.getExternalID());
                cover.setAttribute("doc_type", document.getType());
                packet.addChild(cover);
                SinkerServer.logMessage("Удаление вложения: " + cover);
            }
        }
        return packet.childElements();
    }

    /**
     * Collects link records with the given replication status and builds their XML, keyed by the
     * link's internal id. Links whose target or linked document was already sent in a transaction
     * are skipped, because those builders emit their own link requests.
     */
    private Hashtable linksXml(String status) throws Exception {
        Hashtable results = new Hashtable();
        ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "status=={0}");
        query = query.setParameter(0, status);
        SortableObjectSet set = database.query(query);
        int linkId = database.getSchemaId(DocLinks.class.getName());
        Enumeration xstatuses = set.enumerate();
        DocLinks xml;
        ReplicationStatus xstatus;
        while (xstatuses.hasMoreElements()) {
            xstatus = (ReplicationStatus) xstatuses.nextElement();
            // Only records whose doc_id belongs to the DocLinks schema are links.
            if (linkId != database.extractSchemaId(xstatus.doc_id)) {
                continue;
            }
            xml = (DocLinks) database.load(xstatus.doc_id);
            if (processedIds.contains(xml.targetId) || processedIds.contains(xml.linkedId)) {
                continue;
            }
            // When an end was inserted earlier by a plain insert handler, its request id is used.
            // Otherwise the internal id in the link object is replaced by the mapped external id,
            // and resolveExternalId throws if no mapping exists.
            String linkedRequestId = (String) externalIds.get(xml.linkedId);
            if (linkedRequestId == null) {
                xml.linkedId = resolveExternalId(xml.linkedId);
            }
            String targetRequestId = (String) externalIds.get(xml.targetId);
            if (targetRequestId == null) {
                xml.targetId = resolveExternalId(xml.targetId);
            }
            // The request ids are null for ends not inserted in this package; the rewritten ids
            // are then carried by the link object itself.
            XmlElement packet = xml.toXML(targetRequestId, linkedRequestId);
            results.put(xstatus.doc_id, packet);
        }
        return results;
    }

    /**
     * Looks up the IdMapClass row for an internal id and returns its external id as a long. With
     * no row it throws ServiceException code 4; with several rows the first one is used.
     */
    private long resolveExternalId(Long dbID) throws ChainedException, ServiceException {
        ObjectQuery query = new ObjectQuery(IdMapClass.class, "InternalId=={0}", dbID);
        SortableObjectSet set = database.query(query);
        if (set.size() == 0) {
            throw new ServiceException(4, Messages.getMessage("NoExternalDocId", dbID.toString()));
        }
        // ExternalId is stored as text and must parse as a long, or NumberFormatException is
        // thrown.
        return Long.parseLong(((IdMapClass) set.getObject(0)).ExternalId);
    }

    /**
     * Serializes the structure into bytes and reads them back as a Cp1251 string, the same charset
     * used for the A attribute elsewhere.
     */
    private String encodeContent(EncodedText buffer) throws IOException {
        ByteArrayOutputStream optic = new ByteArrayOutputStream();
        buffer.writeTo(optic);
        optic.close();
        return optic.toString("cp1251");
    }

    /**
     * For a payment that is the linked side of at least one link, builds a transaction through
     * createLinkedTransaction using the first link found.
     */
    private void createPaymentTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument document = (PersistentDocument) database.load(change.doc_id);
        if (!"doc/payment".equals(document.getType())) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0}", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        // A payment with no link is left out here. Its id is not marked, so prepareDocPackage
        // sends it as a plain insert.
        if (xset.size() <= 0) {
            return;
        }
        createLinkedTransaction((DocLinks) xset.getObject(0), xset.getKey(0), document, factory, response, change);
    }

    /**
     * Handles a document that is the refuse_accept side of links to incoming payment requests. The
     * transaction holds its insert, links with status 9002 of each target, the new link to each
     * target and, for insert.sign, the signatures.
     */
    private void createRefuseTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0} && linkedType==\"doc/refuse_accept\" &&"
                + " targetType==\"doc/incoming_payment_request\"", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        if (xset.size() <= 0) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        PersistentDocument document = (PersistentDocument) database.load(change.doc_id);
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        XmlElement transaction = new XmlElement("transaction");
        transaction.addChild(packet);
        idRegistry.addRequest(packet, change.doc_id);
        String documentId = packet.getAttribute("id");
        DocLinks xlink;
        PersistentDocument xdocument;
        Long xid;
        for (int idx = 0; idx < xset.size(); idx++) {
            xlink = (DocLinks) xset.getObject(idx);
            SinkerServer.logMessage(xlink.toString());
            xdocument = (PersistentDocument) database.load(xlink.targetId);
            // For each target, every refuse_accept link on it with xstatus 9002 is sent again with
            // both ends rewritten to external ids.
            ObjectQuery query = new ObjectQuery(DocLinks.class,
                    "targetId=={0} && targetType==\"doc/incoming_payment_request\" &&"
                            + " linkedType==\"doc/refuse_accept\" && xstatus==9002");
            query = query.setParameter(0, new Long(xlink.targetId));
            SortableObjectSet refuses = database.query(query);
            for (int inclusion = 0; inclusion < refuses.size(); inclusion++) {
                xid = refuses.getKey(inclusion);
                DocLinks reference = (DocLinks) refuses.getObject(inclusion);
                // Both ends must have IdMapClass rows, or resolveExternalId throws and the whole
                // package fails.
                reference.linkedId = resolveExternalId(reference.linkedId);
                reference.targetId = resolveExternalId(reference.targetId);
                XmlElement linkElement = factory.newRequest();
                linkElement.addChild(reference.toXML());
                idRegistry.addRequest(linkElement, xid);
                transaction.addChild(linkElement);
            }
            // The target's internal id is marked before targetId is overwritten with the external
            // id, so processedIds receives the internal value.
            processedIds.add(new Long(xlink.targetId));
            xlink.targetId = Long.parseLong(xdocument.getExternalID());
            // The new link names the refuse document by its request id, because it has no external
            // id yet.
            XmlElement xrequest = xlink.toXML(null, documentId);
            XmlElement xpacket = factory.newRequest();
            xpacket.addChild(xrequest);
            transaction.addChild(xpacket);
            idRegistry.addRequest(xpacket, xset.getKey(idx));
        }
        // Signatures reference the refuse document through its insert request id.
        if (change.status.equals("insert.sign")) {
            Enumeration signs = buildSignElements(document, documentId, change.doc_id);
            while (signs.hasMoreElements()) {
                XmlElement xpacket = factory.newRequest();
                xpacket.addChild((XmlElement) signs.nextElement());
                transaction.addChild(xpacket);
                idRegistry.addRequest(xpacket, change.doc_id);
            }
        }
        processedIds.add(change.doc_id);
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }

    /**
     * Handles bargain and balance confirmations: it inserts the confirmation, marks the related
     * document as read, then adds the recipient, attachments (bargains only) and signatures in one
     * transaction.
     */
    private void createConfirmationTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument document = (PersistentDocument) database.load(change.doc_id);
        String type = document.getType();
        if (!("doc/bargain_confirmation".equals(type) || "doc/balance_confirmation".equals(type))) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        XmlElement transaction = new XmlElement("transaction");
        transaction.addChild(packet);
        String payAppId = packet.getAttribute("id");
        idRegistry.addRequest(packet, change.doc_id);
        // The external id of the related document sits in content slot 9 for bargain confirmations
        // and in slot 10 for balance confirmations.
        int targetField = "doc/bargain_confirmation".equals(type) ? 9 : 10;
        PersistentDocument payAppDoc = null;
        Long payAppInternalId = null;
        // Exactly one document must carry that external id. Zero or several matches throw
        // ServiceException code 4.
        SortableObjectSet payAppDocs = database.query(new ObjectQuery(PersistentDocument.class, "externalId==\"" + document.getContent()[targetField] + '"'));
        if (payAppDocs.size() != 1) {
            SinkerServer.logMessage("ClientRequestDocumentGatherer: Error while loading document with EXT_ID = " + document.getContent()[targetField]);
            throw new ServiceException(4,
                    "ClientRequestDocumentGatherer: Error while loading document with EXT_ID = " + document.getContent()[targetField]);
        }
        payAppDoc = (PersistentDocument) payAppDocs.getObject(0);
        payAppInternalId = payAppDocs.getKey(0);
        // readDocument skips the read if this document is already in processedIds; otherwise the
        // read request goes into the transaction.
        readDocument(transaction, factory, payAppDoc, payAppInternalId);
        processedIds.add(payAppInternalId);
        XmlElement xrequest = saveRecipientXml(document, payAppId);
        if (xrequest != null) {
            XmlElement xpacket2 = factory.newRequest();
            xpacket2.addChild(xrequest);
            transaction.addChild(xpacket2);
            idRegistry.addRequest(xpacket2, change.doc_id);
        }
        // Balance confirmations never get attachment requests here.
        if ("doc/bargain_confirmation".equals(type)) {
            Enumeration elements = attachmentsXml(document, payAppId);
            while (elements.hasMoreElements()) {
                XmlElement xpacket2 = factory.newRequest();
                xpacket2.addChild((XmlElement) elements.nextElement());
                transaction.addChild(xpacket2);
                idRegistry.addRequest(xpacket2, change.doc_id);
            }
        }
        if (change.status.equals("insert.sign")) {
            Enumeration signs = buildSignElements(document, payAppId, change.doc_id);
            while (signs.hasMoreElements()) {
                XmlElement xpacket2 = factory.newRequest();
                xpacket2.addChild((XmlElement) signs.nextElement());
                transaction.addChild(xpacket2);
                idRegistry.addRequest(xpacket2, change.doc_id);
            }
        }
        processedIds.add(change.doc_id);
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }

    /**
     * For a payment app, builds a transaction through createLinkedTransaction. The app must be the
     * linked side of exactly one link, and any other count throws ServiceException code 4.
     */
    private void createPaymentAppTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument document = (PersistentDocument) database.load(change.doc_id);
        if (!"doc/payment_app".equals(document.getType())) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0}", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        if (xset.size() != 1) {
            String teamMsg = "Payment app [id=" + change.doc_id + "] has more than 1 link";
            SinkerServer.logMessage(teamMsg);
            throw new ServiceException(4, teamMsg);
        }
        createLinkedTransaction((DocLinks) xset.getObject(0), xset.getKey(0), document, factory, response, change);
    }

    /**
     * Sends a status change of a payment app inside a transaction. The app must be the linked side
     * of exactly one link.
     */
    private void createPaymentAppStatusTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument document = (PersistentDocument) database.load(change.doc_id);
        if (!"doc/payment_app".equals(document.getType())) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0}", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        if (xset.size() != 1) {
            String teamMsg = "Payment app [id=" + change.doc_id + "] has more than 1 link";
            SinkerServer.logMessage(teamMsg);
            throw new ServiceException(4, teamMsg);
        }
        XmlElement transaction = new XmlElement("transaction");
        // Only when the app status is 9005 is the link target first sent as update_doc and marked
        // as processed.
        if (document.status == 9005) {
            Long payId = ((DocLinks) xset.getObject(0)).targetId;
            updateDocument(transaction, factory, (PersistentDocument) database.load(payId), payId);
            processedIds.add(payId);
        }
        // changeDocState returns without output if the app id is already in processedIds, in which
        // case the transaction lacks the state change.
        changeDocState(transaction, factory, document, change.doc_id);
        processedIds.add(change.doc_id);
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }

    /**
     * Builds, for a deleted document, a transaction of update_doc, its stored signatures and
     * delete_doc, all by external id. The caller appends the result, and the document is marked so
     * prepareDocPackage does not send a second delete.
     */
    private XmlElement createDeleteTransaction(RequestFactory factory, PersistentDocument document, long docId) throws Exception {
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement transaction = new XmlElement("transaction");
        XmlElement packet = factory.newRequest();
        packet.addChild(updateDocXml(document));
        transaction.addChild(packet);
        idRegistry.addRequest(packet);
        Enumeration signs = buildSignElements(document, null, docId);
        while (signs.hasMoreElements()) {
            XmlElement xpacket = factory.newRequest();
            xpacket.addChild((XmlElement) signs.nextElement());
            transaction.addChild(xpacket);
            idRegistry.addRequest(xpacket, new Long(docId));
        }
        XmlElement xsign = factory.newRequest();
        xsign.addChild(deleteDocXml(document));
        transaction.addChild(xsign);
        idRegistry.addRequest(xsign);
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        processedIds.add(new Long(docId));
        return transaction;
    }

    /**
     * Inserts a cash request together with its links to other documents and, for insert.sign, its
     * signatures in one transaction.
     */
    private void createCashRequestTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument document = (PersistentDocument) database.load(change.doc_id);
        if (!"doc/cash_request".equals(document.getType())) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement transaction = new XmlElement("transaction");
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        transaction.addChild(packet);
        idRegistry.addRequest(packet, change.doc_id);
        processedIds.add(change.doc_id);
        String documentId = packet.getAttribute("id");
        DocLinks link;
        SortableObjectSet reverseTree;
        XmlElement xrequest;
        XmlElement xpacket2;
        // Only links whose xstatus differs from 9002 are sent as new links from the cash request.
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0} && xstatus!=9002", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        for (int xid1 = 0; xid1 < xset.size(); xid1++) {
            link = (DocLinks) xset.getObject(xid1);
            long xid0 = link.targetId;
            // Links with status 9002 that point at the same target are re-sent first through
            // addLinkedDocLinks.
            reverseTree = database.query(new ObjectQuery(DocLinks.class, "targetId=={0} && xstatus==9002", new Long(xid0)));
            if (reverseTree.size() > 0) {
                addLinkedDocLinks(factory, transaction, reverseTree);
            }
            // If the target was inserted by createLinkedTransaction, the link uses its request id.
            // Otherwise targetId is rewritten to the target's external id.
            String createdDocId = (String) linkedTransactionIds.get(xid0);
            if (createdDocId == null) {
                link.targetId = resolveExternalId(xid0);
            }
            xrequest = factory.newRequest();
            xrequest.addChild(link.toXML(createdDocId, documentId));
            transaction.addChild(xrequest);
            idRegistry.addRequest(xrequest, xset.getKey(xid1));
            processedIds.add(new Long(xid0));
        }
        if (change.status.equals("insert.sign")) {
            Enumeration signs = buildSignElements(document, documentId, change.doc_id);
            while (signs.hasMoreElements()) {
                xpacket2 = factory.newRequest();
                xpacket2.addChild((XmlElement) signs.nextElement());
                transaction.addChild(xpacket2);
                idRegistry.addRequest(xpacket2, change.doc_id);
            }
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }

    /**
     * Update counterpart of the cash request builder. It sends update_doc, the cash request's own
     * 9002 links, its other links with both ends as external ids, and signatures for update.sign.
     */
    private void createCashRequestUpdateTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument doc = (PersistentDocument) database.load(change.doc_id);
        if (!"doc/cash_request".equals(doc.getType())) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement transaction = new XmlElement("transaction");
        XmlElement packet = factory.newRequest();
        packet.addChild(updateDocXml(doc));
        transaction.addChild(packet);
        idRegistry.addRequest(packet, change.doc_id);
        processedIds.add(change.doc_id);
        // addLinkedDocLinks is called even when this set is empty; its loop then adds nothing.
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0} && xstatus==9002", change.doc_id);
        SortableObjectSet reverseTree = database.query(xquery);
        addLinkedDocLinks(factory, transaction, reverseTree);
        DocLinks link;
        SortableObjectSet notifications;
        XmlElement xrequest;
        xquery = new ObjectQuery(DocLinks.class, "linkedId=={0} && xstatus!=9002", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        for (int xid = 0; xid < xset.size(); xid++) {
            link = (DocLinks) xset.getObject(xid);
            long xid0 = link.targetId;
            notifications = database.query(new ObjectQuery(DocLinks.class, "targetId=={0} && xstatus==9002", new Long(xid0)));
            if (notifications.size() > 0) {
                addLinkedDocLinks(factory, transaction, notifications);
            }
            String createdDocId = (String) linkedTransactionIds.get(xid0);
            if (createdDocId == null) {
                link.targetId = resolveExternalId(xid0);
            }
            // The cash request already has an external id, so its end of the link is rewritten and
            // toXML gets null for it.
            link.linkedId = resolveExternalId(link.linkedId);
            xrequest = factory.newRequest();
            xrequest.addChild(link.toXML(createdDocId, null));
            transaction.addChild(xrequest);
            idRegistry.addRequest(xrequest, xset.getKey(xid));
            processedIds.add(new Long(xid0));
        }
        if (change.status.equals("update.sign")) {
            Enumeration signs = buildSignElements(doc, null, change.doc_id);
            while (signs.hasMoreElements()) {
                XmlElement xpacket2 = factory.newRequest();
                xpacket2.addChild((XmlElement) signs.nextElement());
                transaction.addChild(xpacket2);
                idRegistry.addRequest(xpacket2, change.doc_id);
            }
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }

    /**
     * Update counterpart for payments. It sends update_doc, then handles one 9002 link with a
     * delete of its target and the first other link with an insert or update of its target.
     */
    private void createPaymentUpdateTransaction(RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        PersistentDocument payment = (PersistentDocument) database.load(change.doc_id);
        if (!"doc/payment".equals(payment.getType())) {
            return;
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement transaction = new XmlElement("transaction");
        XmlElement packet = factory.newRequest();
        packet.addChild(updateDocXml(payment));
        transaction.addChild(packet);
        idRegistry.addRequest(packet, change.doc_id);
        processedIds.add(change.doc_id);
        ObjectQuery xquery = new ObjectQuery(DocLinks.class, "linkedId=={0} && xstatus==9002", change.doc_id);
        SortableObjectSet reverseTree = database.query(xquery);
        if (reverseTree.size() > 0) {
            // The target id is read before addLinkedDocLinks, because that call overwrites
            // targetId with the external id and the delete must load the document by its internal
            // id.
            long xid = ((DocLinks) reverseTree.getObject(0)).targetId;
            addLinkedDocLinks(factory, transaction, reverseTree);
            XmlElement xrequest = factory.newRequest();
            xrequest.addChild(deleteDocXml((PersistentDocument) database.load(xid)));
            transaction.addChild(xrequest);
            idRegistry.addRequest(xrequest, new Long(xid));
        }
        DocLinks link;
        XmlElement xrequest;
        String paymentRequestExtRef;
        xquery = new ObjectQuery(DocLinks.class, "linkedId=={0} && xstatus!=9002", change.doc_id);
        SortableObjectSet xset = database.query(xquery);
        if (xset.size() > 0) {
            link = (DocLinks) xset.getObject(0);
            PersistentDocument notification = (PersistentDocument) database.load(link.targetId);
            xrequest = factory.newRequest();
            // A target without an external id has never reached the server. It is inserted, and a
            // link from the payment to it is added by request id.
            if (notification.externalId == null) {
                xrequest.addChild(insertDocXml(notification));
                transaction.addChild(xrequest);
                idRegistry.addRequest(xrequest, new Long(link.targetId));
                processedIds.add(new Long(link.targetId));
                paymentRequestExtRef = xrequest.getAttribute("id");
                XmlElement linkRequest = factory.newRequest();
                // The payment already exists on the server, so its external id replaces the
                // internal linkedId.
                link.linkedId = Long.parseLong(payment.getExternalID());
                linkRequest.addChild(link.toXML(paymentRequestExtRef, null));
                transaction.addChild(linkRequest);
                idRegistry.addRequest(linkRequest, xset.getKey(0));
            } else {
                // A target already on the server is only updated, and no link request is added for
                // it.
                xrequest.addChild(updateDocXml(notification));
                transaction.addChild(xrequest);
                idRegistry.addRequest(xrequest, new Long(link.targetId));
                processedIds.add(new Long(link.targetId));
            }
        }
        if ("update.sign".equals(change.status)) {
            Enumeration signs = buildSignElements(payment, null, change.doc_id);
            while (signs.hasMoreElements()) {
                XmlElement xpacket2 = factory.newRequest();
                xpacket2.addChild((XmlElement) signs.nextElement());
                transaction.addChild(xpacket2);
                idRegistry.addRequest(xpacket2, change.doc_id);
            }
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }

    /**
     * Sends each given link with both ends rewritten to external ids, and marks each target as
     * processed.
     */
    private void addLinkedDocLinks(RequestFactory factory, XmlElement transaction, SortableObjectSet xset) throws Exception {
        for (int xid = 0; xid < xset.size(); xid++) {
            DocLinks link = (DocLinks) xset.getObject(xid);
            // Marked before the rewrite below, so processedIds receives the internal target id.
            processedIds.add(new Long(link.targetId));
            link.targetId = resolveExternalId(link.targetId);
            link.linkedId = resolveExternalId(link.linkedId);
            XmlElement packet = factory.newRequest();
            packet.addChild(link.toXML(null, null));
            transaction.addChild(packet);
            idRegistry.addRequest(packet, xset.getKey(xid));
        }
    }

    /**
     * Inserts a document and the target of its link in one transaction and connects them by
     * request ids. Both are marked as processed, and the document's request id is stored for the
     * cash request builders.
     */
    private void createLinkedTransaction(DocLinks link, Long xstatusId, PersistentDocument document, RequestFactory factory, XmlElement response, ReplicationStatus change) throws Exception {
        XmlElement transaction = new XmlElement("transaction");
        XmlElement packet = factory.newRequest();
        packet.addChild(insertDocXml(document));
        transaction.addChild(packet);
        idRegistry.addRequest(packet, change.doc_id);
        processedIds.add(change.doc_id);
        String documentId = packet.getAttribute("id");
        // Read later by createCashRequestTransaction and createCashRequestUpdateTransaction, which
        // run after this in addReplicationDocs.
        linkedTransactionIds.put(change.doc_id, documentId);
        PersistentDocument targetDocument = (PersistentDocument) database.load(link.targetId);
        XmlElement linked = factory.newRequest();
        linked.addChild(insertDocXml(targetDocument));
        transaction.addChild(linked);
        idRegistry.addRequest(linked, new Long(link.targetId));
        processedIds.add(new Long(link.targetId));
        String payAppId = linked.getAttribute("id");
        XmlElement linkElement = factory.newRequest();
        // Both ends are new in this package, so the link is built from the two request ids. It is
        // registered under the link's own key.
        linkElement.addChild(link.toXML(payAppId, documentId));
        transaction.addChild(linkElement);
        idRegistry.addRequest(linkElement, xstatusId);
        // Only the signatures of the main document are added; the target document gets none here.
        if ("insert.sign".equals(change.status)) {
            Enumeration signs = buildSignElements(document, documentId, change.doc_id);
            while (signs.hasMoreElements()) {
                XmlElement xpacket = factory.newRequest();
                xpacket.addChild((XmlElement) signs.nextElement());
                transaction.addChild(xpacket);
                idRegistry.addRequest(xpacket, change.doc_id);
            }
        }
        SinkerServer.logMessage("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        response.addChild(transaction);
    }
}
