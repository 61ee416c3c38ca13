/*
 * Turns locally changed documents, with their attachments, signatures and links, into XML requests
 * for the server. addTransactions groups related documents into transaction elements and records
 * the local ids of the documents it sends in tranDocId. Those groups cover payments and payment
 * apps with their linked documents, refusals, confirmations, cash requests and removals of
 * delivery and channel-settings documents. addDocs then walks every replication status and emits
 * one request per operation, skipping ids already in tranDocId. Each request comes from the
 * RequestFactory and is registered in ClientRequests, and its id attribute lets later elements in
 * the same batch point at a just-inserted document through a ref attribute. The maps docs2req and
 * paymentAppId2reqId carry those request ids from the insert steps to the link steps, so
 * addTransactions must run before addDocs on the same instance for that shared state to keep a
 * document from being sent twice.
 */
package com.melrinia.pc_banking.engine;

import serial.CounterStore;
import serial.CountersException;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.signer.entities.DataFormat;
import com.melrinia.signer.SignData;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.XmlElement;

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

public class ClientRequestDocumentGatherer {
    /**
     * Data access for documents, replication statuses, links, signatures and id mappings; every
     * database read in this class goes through it.
     */
    private IJeevesDao clientDao;
    /**
     * Obtained from clientDao once in the constructor. When it is null, addTransactions does
     * nothing and addDocs returns an empty doc element.
     */
    private CounterStore clientdb;
    /**
     * Progress list shared with the caller; addDocs appends a start entry and a final entry with
     * the counts, both under the key REQUDocs.
     */
    private List<ServerResponse> responses;
    /**
     * Timestamp string written into every delivery element and appended last to the bytes
     * signDocument signs, so all signatures built by one instance share it.
     */
    private String currentTimeLable;
    /**
     * Registry for every request element built here; most calls pass the local id of the document
     * or link the request belongs to, some pass only the element.
     */
    private ClientRequests requests;

    /**
     * Local ids of documents already placed in a transaction. Most per-status handlers return
     * early for ids in this list so a document is not sent twice.
     */
    private List<Long> tranDocId = new ArrayList<Long>();
    /**
     * Maps a local document id to the id attribute of the insert_doc request made for it by the
     * insert handlers of addDocs. insertDocument reads it to point a delivery document at its
     * channel's request, and getDocLinks reads it to name link ends inserted in the same batch.
     */
    private Map<Long, String> docs2req = new HashMap<Long, String>();
    /**
     * Maps the local id of a payment or payment app to the id of the insert request made for it in
     * processInsertSignTransaction. The cash request handlers read it so a link can name that
     * request when the target was inserted in this batch, and fall back to the external id
     * otherwise.
     */
    private Map<Long, String> paymentAppId2reqId = new HashMap<Long, String>();

    /**
     * Calls clientDao.getDatabase() at once, so clientDao must not be null; the response list and
     * request registry are kept by reference and filled as documents are gathered.
     */
    public ClientRequestDocumentGatherer(List<ServerResponse> responses, String currentTimeLable, ClientRequests requests, IJeevesDao clientDao) {
        this.responses = responses;
        this.currentTimeLable = currentTimeLable;
        this.clientDao = clientDao;
        this.clientdb = this.clientDao.getDatabase();
        this.requests = requests;
    }

    /**
     * Appends transaction elements to top in a fixed order: new inserts, then new cash requests,
     * then updates, then payment-app status changes, then delete-based transactions. Each status
     * is handed to every handler of its pass, and each handler loads the document and returns
     * early unless the type is one it owns. Only statuses whose doc_id belongs to the
     * PersistentDocument schema are considered.
     */
    public void addTransactions(RequestFactory rf, XmlElement top) throws Exception {
        if (clientdb == null)
            return;

        List repStatusSet;
        ReplicationStatus rs;
        PersistentDocument pd;

        // Schema id of PersistentDocument. Each status's doc_id is compared with it so that
        // statuses of other record kinds, such as the DocLinks handled in getDocLinks, are ignored
        // here.
        int PERSISTENT_DOCUMENT_SCHEMA =
                clientDao.getSchemaId(PersistentDocument.class);

        // Statuses for new documents, signed or not; the same list is walked twice below.
        repStatusSet = clientDao.listReplicationStatus("insert",
                "insert.sign");
        // Payments and payment apps go through processInsertSignTransaction, which fills
        // paymentAppId2reqId, so this pass must finish before the cash request pass reads that
        // map.
        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            if (PERSISTENT_DOCUMENT_SCHEMA ==
                    clientDao.getSchemaId(rs.doc_id)) {
                processNewPaymentApps(rf, top, rs);
                processNewPayments(rf, top, rs);
                processNewRefuseAccepts(rf, top, rs);
                processNewConfirmationDocs(rf, top, rs);
            }
        }

        // Second pass over the same insert statuses, run only after every payment and payment app
        // has its request id. For example, if a payment app got request id R in the first pass, a
        // cash request linked to it emits a link naming R instead of an external id.
        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            if (PERSISTENT_DOCUMENT_SCHEMA ==
                    clientDao.getSchemaId(rs.doc_id)) {
                processNewCashRequests(rf, top, rs);
            }
        }

        // Updated documents; processUpdatePayments and processUpdateCashRequests each return early
        // unless the document is of their own type.
        repStatusSet = clientDao.listReplicationStatus("update",
                "update.sign");
                for (Object aRepStatusSet : repStatusSet) {
                    rs = (ReplicationStatus) aRepStatusSet;
                    if (PERSISTENT_DOCUMENT_SCHEMA ==
                            clientDao.getSchemaId(rs.doc_id)) {
                        processUpdatePayments(rf, top, rs);
                        processUpdateCashRequests(rf, top, rs);
                    }
        }

        // Only payment apps are turned into status-change transactions here; other change_status
        // documents are left to addDocs.
        repStatusSet = clientDao.listReplicationStatus("change_status");
        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            if (PERSISTENT_DOCUMENT_SCHEMA ==
                    clientDao.getSchemaId(rs.doc_id)) {
                processChangeStatusPaymentApp(rf, top, rs);
            }
        }
        // Delete statuses are scanned twice, once for delivery documents and once for channel
        // settings, so every delivery removal transaction is appended before any channel-settings
        // removal.
        repStatusSet = clientDao.listReplicationStatus("delete");

        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            if (PERSISTENT_DOCUMENT_SCHEMA ==
                    clientDao.getSchemaId(rs.doc_id)) {
                // The document is loaded although it is marked for deletion, because its
                // transaction sends an update and its signatures before the delete request.
                pd = clientDao.loadDocumentById(rs.doc_id);
                // Delivery types are matched by the doc/delivery_ prefix and a null type is
                // skipped; each match becomes an update, sign and delete transaction, and its id
                // goes into tranDocId.
                if ((pd.getType() != null && pd.getType().startsWith("doc/delivery_"))) {
                    XmlElement transaction = createUpdateSignRemoveTransaction(rf, pd, rs.doc_id);
                    top.addChild(transaction);
                }
            }
        }

        // Обрабатываем удаление настроечных документов
        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            if (PERSISTENT_DOCUMENT_SCHEMA ==
                    clientDao.getSchemaId(rs.doc_id)) {
                pd = clientDao.loadDocumentById(rs.doc_id);
                // Exact type match; calling equals on the constant also skips a null type.
                if ("doc/channels_settings".equals(pd.getType())) {
                    XmlElement transaction = createUpdateSignRemoveTransaction(rf, pd, rs.doc_id);
                    top.addChild(transaction);
                }
            }
        }

    }

    /**
     * Builds a doc element with one request per pending operation, in the order DocSyncInfoSorter
     * gives, followed by link removals and additions, and reports the counts through responses.
     * Documents put into transactions by an earlier addTransactions call on this instance are
     * skipped by most handlers.
     */
    public XmlElement addDocs(
            RequestFactory rf
    ) throws Exception {

        XmlElement covers = new XmlElement("doc");

        Handler.writeLog("[ClientRequestDocumentGatherer] : DATABASE = " + clientdb);

        if (clientdb == null)
            return covers;

        // Start entry under REQUDocs; the matching update with the counts is added at the end and
        // is not reached if an exception ends the method first.
        responses.add(ActionInfo.makeInsert("REQUDocs", Messages.get("PrepareDocPkg")));

        DocSyncInfoSorter sorter = new DocSyncInfoSorter();
        List repStatusSet;
        ReplicationStatus rs = null;
        PersistentDocument pd = null;
        DocSyncInfo docSyncInfo;
        // All replication statuses are read here, not one kind, because the switch below
        // dispatches on the status string.
        repStatusSet = clientDao.list(ReplicationStatus.class);
        Handler.writeLog("Получен список документов для синхронизации");

        int PERSISTENT_DOCUMENT_SCHEMA = clientDao.getSchemaId(PersistentDocument.class);
        Handler.writeLog("[ClientRequestDocumentGatherer] : repStatusSet.getObjectCount() = " + repStatusSet.size());

        int count_inserts = 0;
        int count_updates = 0;
        int count_deletes = 0;
        int count_sign    = 0;
        int count_change_status = 0;
        int count_reads    = 0;

        Long doc_id;
        // Each document is loaded once and wrapped with its status. The sorter sets the order of
        // the requests, and that order matters because later steps look up in docs2req the request
        // ids of earlier inserts.
        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            doc_id = rs.doc_id;
            if (PERSISTENT_DOCUMENT_SCHEMA == clientDao.getSchemaId(doc_id)) {
                pd = clientDao.loadDocumentById(doc_id);
                docSyncInfo = new DocSyncInfo();
                docSyncInfo.setReplicationStatus(rs);
                docSyncInfo.setDocument(pd);
                sorter.add(docSyncInfo);
            }
        }

        Vector all = sorter.getAll();
        int count = all.size();
        for (int i = 0; i < count; ++i) {
            docSyncInfo = (DocSyncInfo) all.elementAt(i);
            pd = docSyncInfo.getDocument();
            rs = docSyncInfo.getReplicationStatus();
            doc_id = rs.doc_id;

            Handler.writeLog("[ClientRequestDocumentGather] : pd.getStatus() --> " + pd.getStatus());
            Handler.writeLog("[ClientRequestDocumentGather] : rs.status --> " + rs.status);

            // Compound statuses run a combined handler and bump each matching counter, so an
            // insert.sign document counts both as an insert and as a signature. The counters go up
            // whether or not the handler returned early for an id already in tranDocId.
            switch (rs.status) {
                case "insert":
                    insert(covers, rf, pd, doc_id);
                    count_inserts++;
                    break;
                case "insert.sign":
                    insertSign(covers, rf, pd, doc_id);
                    count_inserts++;
                    count_sign++;
                    break;
                case "insert.change_status":
                    insertChangeState(covers, rf, pd, doc_id);
                    count_inserts++;
                    count_change_status++;
                    break;
                case "update":
                    update(covers, rf, pd, doc_id);
                    count_updates++;
                    break;
                case "update.sign":
                    updateSign(covers, rf, pd, doc_id);
                    count_updates++;
                    count_sign++;
                    break;
                case "update.change_status":
                    updateChangeState(covers, rf, pd, doc_id);
                    count_updates++;
                    count_change_status++;
                    break;
                case "change_status":
                    changeState(covers, rf, pd, doc_id);
                    count_change_status++;
                    break;
                case "sign":
                    sign(covers, rf, pd, doc_id);
                    count_sign++;
                    break;
                case "delete":
                    delete(covers, rf, pd, doc_id);
                    count_deletes++;
                    break;
                case "read":
                    read(covers, rf, pd, doc_id);
                    count_reads++;
                    break;
                default:
                    Handler.writeLog("Unknown replication status: " + rs.status);
                    // Any other status string ends the whole gathering with a SinkerException of
                    // code 4, and the partly built element is not returned.
                    throw new SinkerException(4,
                            "Unknown replication status: " + rs.status);
            }
        }

        // Links are handled after all documents so docs2req already holds the request ids of
        // documents inserted above. Removals come before additions, and each link gets its own
        // request registered under the link's replication doc id.
        String[] statuses = {"delete", "add"};
        Hashtable docLinks;
        for (String status : statuses) {
            docLinks = getDocLinks(status);
            for (Enumeration es = docLinks.keys(); es.hasMoreElements(); ) {
                XmlElement request = rf.makeNextRequest();
                Long plId = (Long)es.nextElement();
                XmlElement docLink = (XmlElement) docLinks.get(plId);
                request.addChild(docLink);
                requests.register(request, plId);
                covers.addChild(request);
            }
        }


        // Localized summary of inserts, updates, deletes and signatures; status changes appear
        // only in the slash-separated response value, and reads only in the log line.
        String data3dg = Messages.get("SyncStateInfo_1", new Object[] {
                Integer.toString(count_inserts), Integer.toString(count_updates),
                Integer.toString(count_deletes), Integer.toString(count_sign)
                });

        // The value has the form inserts/updates/deletes/signs/status changes, for example
        // 3/1/0/2/1.
        responses.add(ActionInfo.makeUpdate("REQUDocs", "OK",
                (count_inserts + "/" + count_updates+ "/" + count_deletes + "/" + count_sign + "/" + count_change_status),  data3dg));

        Handler.writeLog("Запрос на вставку: " + count_inserts + ", обновление: " +
                count_updates + ", удаление: " + count_deletes + ", подпись: " + count_sign + ", изменение статуса: "
                + count_change_status + ", прочитано: " + count_reads + " документов");

        return covers;
    }

    /**
     * Emits an insert_doc request and records its request id in docs2req. If the recipient flag is
     * set it adds a save_rcpt request, and then one request per attachment change. The recipient
     * and attachment elements use the insert's request id as ref, so they refer to the document
     * being inserted in the same batch. Every request is registered under the local doc id, and
     * nothing is emitted when the id is already in tranDocId.
     */
    private void insert(
            XmlElement covers,
            RequestFactory rf,
            PersistentDocument pd,
            Long doc_id
    ) throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : insert");
        XmlElement insert = rf.makeNextRequest();
        XmlElement clonedNode = insertDocument(pd);
        insert.addChild(clonedNode);
        covers.addChild(insert);
        String ciid = insert.getStringAttribute("id");
        // Stored before the recipient, attachment and link steps, which look this id up later in
        // the same run.
        docs2req.put(doc_id, ciid);
        requests.register(insert, doc_id);

        XmlElement engage = getSaveRecipientRequest(pd, ciid);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            covers.addChild(engageRequest);
            requests.register(engageRequest, doc_id);
        }

        Enumeration en = processAttach(pd, ciid);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }
    }

    /**
     * Runs the same steps as insert, then adds one sign_doc request per stored signature after the
     * attachment requests.
     */
    private void insertSign(XmlElement covers, RequestFactory rf,
                            PersistentDocument pd, Long doc_id) throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : insert.sign");
        XmlElement insert = rf.makeNextRequest();
        XmlElement clonedNode = insertDocument(pd);
        insert.addChild(clonedNode);
        covers.addChild(insert);
        String ciid = insert.getStringAttribute("id");
        docs2req.put(doc_id, ciid);
        requests.register(insert, doc_id);

        XmlElement engage = getSaveRecipientRequest(pd, ciid);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            covers.addChild(engageRequest);
            requests.register(engageRequest, doc_id);
        }

        Enumeration en = processAttach(pd, ciid);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }

        // signDocument gets the request id as ref, so each sign_doc element carries ref instead of
        // an external id.
        en = signDocument(pd, ciid, doc_id);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }
    }

    /**
     * Like insert and insertSign, this skips a document already sent in a transaction.
     */
    private void insertChangeState(XmlElement covers, RequestFactory rf,
                                   PersistentDocument pd, Long doc_id) throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : insert.change_status");
        XmlElement insert = rf.makeNextRequest();
        XmlElement clonedNode = insertDocument(pd);
        insert.addChild(clonedNode);
        covers.addChild(insert);
        String ciid = insert.getStringAttribute("id");
        docs2req.put(doc_id, ciid);
        requests.register(insert, doc_id);

        XmlElement engage = getSaveRecipientRequest(pd, ciid);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            covers.addChild(engageRequest);
            requests.register(engageRequest, doc_id);
        }

        Enumeration en = processAttach(pd, ciid);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }

        // The status change comes last and refers to the insert by request id; changeDocumentState
        // needs attribute H to hold a motive entry.
        XmlElement change = rf.makeNextRequest();
        change.addChild(changeDocumentState(pd, ciid));
        covers.addChild(change);
        requests.register(change, doc_id);
    }

    /**
     * Sends an update_doc with the external id, plus recipient and attachment elements that name
     * the document by external id, since ref is null. Unlike the other update handlers, every
     * request here is registered without the local doc id, and docs2req is left alone because
     * nothing is inserted.
     */
    private void update(XmlElement covers, RequestFactory rf,
                        PersistentDocument pd, Long doc_id) throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : update");
        XmlElement update = rf.makeNextRequest();
        XmlElement clonedNode = updateDocument(pd);
        update.addChild(clonedNode);
        covers.addChild(update);
        requests.register(update);

        XmlElement engage = getSaveRecipientRequest(pd, null);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            covers.addChild(engageRequest);
            requests.register(engageRequest);
        }

        Enumeration en = processAttach(pd, null);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child);
        }
    }

    /**
     * Same as update, but each request is registered under the local id and one sign_doc request
     * per stored signature follows, addressed by external id.
     */
    private void updateSign(XmlElement covers, RequestFactory rf, PersistentDocument pd, Long doc_id) throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : update.sign");
        XmlElement update = rf.makeNextRequest();
        XmlElement clonedNode = updateDocument(pd);
        update.addChild(clonedNode);
        covers.addChild(update);
        requests.register(update, doc_id);

        XmlElement engage = getSaveRecipientRequest(pd, null);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            covers.addChild(engageRequest);
            requests.register(engageRequest, doc_id);
        }

        Enumeration en = processAttach(pd, null);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }

        en = signDocument(pd, null, doc_id);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }
    }

    /**
     * The update, recipient and attachment requests are registered under the local id; the final
     * change_doc_state request is registered without it.
     */
    private void updateChangeState(XmlElement covers, RequestFactory rf, PersistentDocument pd, Long doc_id)
            throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : update.change_status");
        XmlElement update = rf.makeNextRequest();
        XmlElement clonedNode = updateDocument(pd);
        update.addChild(clonedNode);
        covers.addChild(update);
        requests.register(update, doc_id);

        XmlElement engage = getSaveRecipientRequest(pd, null);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            covers.addChild(engageRequest);
            requests.register(engageRequest, doc_id);
        }

        Enumeration en = processAttach(pd, null);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }

        XmlElement change = rf.makeNextRequest();
        change.addChild(changeDocumentState(pd, null));
        covers.addChild(change);
        requests.register(change);
    }

    /**
     * Sends only the stored signatures, addressed by external id, and does not consult tranDocId.
     * With no stored signatures nothing is added.
     */
    private void sign(XmlElement covers, RequestFactory rf, PersistentDocument pd, Long doc_id)
            throws Exception {
        Handler.writeLog("[ClientRequ] : sign");
        Enumeration en = signDocument(pd, null, doc_id);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            covers.addChild(child);
            requests.register(child, doc_id);
        }
    }

    /**
     * Takes a primitive long, so the Long passed from addDocs is unboxed, a null id would throw,
     * and contains boxes the value again for the lookup. Only a delete_doc request with type and
     * external id is emitted.
     */
    private void delete(XmlElement covers, RequestFactory rf, PersistentDocument pd, long doc_id) {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        XmlElement delete = rf.makeNextRequest();
        XmlElement clonedNode = removeDocument(pd);
        delete.addChild(clonedNode);
        covers.addChild(delete);
        requests.register(delete);
    }

    /**
     * Emits a read request with external id and type. processNewConfirmationDocs also calls it to
     * place a read mark inside a transaction, and there the id is checked here before the caller
     * adds it to tranDocId.
     */
    private void read(XmlElement covers, RequestFactory rf, PersistentDocument pd, Long doc_id) {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        XmlElement read = rf.makeNextRequest();
        XmlElement clonedNode = readDocument(pd);
        read.addChild(clonedNode);
        covers.addChild(read);
        requests.register(read);
    }

    /**
     * Emits a change_doc_state request by external id. processChangeStatusPaymentApp calls it with
     * a transaction as covers, and because the tranDocId check comes first, a payment app already
     * sent in an earlier transaction of the same run yields no change request there.
     */
    private void changeState(XmlElement covers, RequestFactory rf, PersistentDocument pd, Long doc_id)
            throws Exception {
        if (tranDocId.contains(doc_id)) {
            return;
        }
        Handler.writeLog("[ClientRequ] : change_doc_state");
        XmlElement change = rf.makeNextRequest();
        XmlElement clonedNode = changeDocumentState(pd, null);
        change.addChild(clonedNode);
        covers.addChild(change);
        requests.register(change);
    }

    /**
     * No content is included for a removal, only the type and the external id.
     */
    private XmlElement removeDocument(PersistentDocument pd) {
        XmlElement xmlelement = new XmlElement("delete_doc");
        xmlelement.setAttribute("type", pd.getType());
        xmlelement.setAttribute("id", pd.getExternalID());
        Handler.writeLog("Удаление " + xmlelement);
        return xmlelement;
    }

    /**
     * Builds update_doc with the external id and the content type chosen by getContentType.
     * Attributes CC and OA are copied to comment and observe_address only when present. The
     * content is converted to typed content and back to its string form.
     */
    private XmlElement updateDocument(PersistentDocument pd) throws Exception {
        XmlElement xmlelement = new XmlElement("update_doc");
        xmlelement.setAttribute("type", pd.getType());
        xmlelement.setAttribute("id", pd.getExternalID());
        if (pd.getAttribule("CC") != null)
            xmlelement.setAttribute("comment", pd.getAttribule("CC"));
        if (pd.getAttribule("OA") != null)
            xmlelement.setAttribute("observe_address", pd.getAttribule("OA"));
        ContentType paramContentType = getContentType(pd);
        xmlelement.setAttribute("content_type", paramContentType.name());
        TypedContent content = ContentConverter.toTypedContent(pd.getType(), pd.getContent(), true);
        xmlelement.setContent(ContentConverter.fromTypedContentToString(content));
        Handler.writeLog("Обновление " + xmlelement);
        return xmlelement;
    }

    /**
     * Like updateDocument, but builds insert_doc and sets no id attribute; callers read the
     * request id from the wrapping request instead.
     */
    private XmlElement insertDocument(PersistentDocument pd) throws Exception {
        XmlElement xmlelement = new XmlElement("insert_doc");
        xmlelement.setAttribute("type", pd.getType());
        if (pd.getAttribule("CC") != null)
            xmlelement.setAttribute("comment", pd.getAttribule("CC"));
        if (pd.getAttribule("OA") != null)
            xmlelement.setAttribute("observe_address", pd.getAttribule("OA"));
        ContentType paramContentType = getContentType(pd);
        xmlelement.setAttribute("content_type", paramContentType.name());
        TypedContent content = ContentConverter.toTypedContent(pd.getType(), pd.getContent(), true);
        xmlelement.setContent(ContentConverter.fromTypedContentToString(content));

        // For delivery types CHANNEL_ID must hold a number, because it is turned into a Long key,
        // and a missing or non-numeric value throws. channel_req_id is set only when the insert
        // handlers of the same addDocs run inserted the channel document earlier, since the
        // transaction paths do not fill docs2req.
        if (pd.getType().startsWith("doc/delivery")) {
            String cidStr = pd.getStringValue("CHANNEL_ID");
            // Передаем ссылку на тот же id что и у документа канала с которым образует пару
            String ref = docs2req.get(new Long(cidStr));
            if (ref != null) {
                xmlelement.setAttribute("channel_req_id", ref);
            }
        }

        Handler.writeLog("Вставка " + xmlelement);
        return xmlelement;
    }

    /**
     * Returns one sign_doc element per DocumentSign listed for doc_id, and none when there are no
     * signatures. The element addresses the document by ref when one is given, and by external id
     * otherwise. It holds the stored signature plus a delivery element whose content is a
     * transport CMS signature over bytes rebuilt from the document.
     */
    private Enumeration signDocument(PersistentDocument pd, String ref, Long doc_id) throws Exception {
        List srs = clientDao.listDocumentSign(doc_id);
        Vector procsigns = new Vector();

        DocumentSign ds;
        XmlElement signDocElement;
        XmlElement signatureElement;
        XmlElement deliveryElement;
        for (Object aSrs : srs) {
            ds = (DocumentSign) aSrs;
            signDocElement = new XmlElement("sign_doc");
            signDocElement.setAttribute("type", pd.getType());
            if (ref == null) {
                signDocElement.setAttribute("id", pd.getExternalID());
            } else {
                signDocElement.setAttribute("ref", ref);
            }
            signatureElement = new XmlElement("signature");
            signatureElement.setAttribute("ts", ds.timestamp);
            signatureElement.setAttribute("keyId", ds.keyId);
            signatureElement.setContent(Base64Encoder.encode(ds.sign));
            signDocElement.addChild(signatureElement);
            deliveryElement = new XmlElement("delivery");
            deliveryElement.setAttribute("ts", currentTimeLable);
            // Bytes are gathered in a fixed order: the encoded document content, each attachment
            // listed in attribute A, the signature timestamp, the raw signature, then
            // currentTimeLable. Changing this order or any encoding changes the data the transport
            // signature covers.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            // В транспортную CMS подписываются содержимое документа, вложения и данные подписи

            byte rawData[] = ContentConverter.getEncoded(false, true, ContentConverter.toTypedContent(pd.getType(), pd.getContent()));
            Handler.writeLog(new String(rawData));
            bo.write(rawData);
            // Attribute A holds typed records read one after another from its Cp1251 bytes until
            // the stream is empty; each record's ID names an Attachment loaded through the DAO.
            String Attach_Ids = pd.getAttribule("A");
            if (Attach_Ids != null && Attach_Ids.length() > 0) {
                try (ByteArrayInputStream bis2 = new ByteArrayInputStream(Attach_Ids.getBytes("Cp1251"))) {
                    while (bis2.available() != 0) {
                        TypedContent cin = ContentConverter.toTypedContentWithType(bis2);
                        Long attach_Id = new Long(cin.get("ID"));

                        Attachment attachment;
                        attachment = (Attachment) clientDao.load(attach_Id);

                        // A doc/attach attachment contributes its stored bytes unchanged; any
                        // other attachment type is parsed as named typed content of that type and
                        // re-encoded before being appended.
                        if (attachment.getType().equals("doc/attach")) {
                            bo.write(attachment.getBytes());
                        } else {
                            TypedContent in = null;
                            in = ContentConverter.toNamedTypedContentWithType(attachment.type, new ByteArrayInputStream(attachment.getBytes()));

                            in.setType(attachment.getType());

                            bo.write(ContentConverter.getEncoded(true, true, in));
                        }
                    }
                } catch (IOException ie) {
                    // An IOException while reading the records only prints a trace. The signed
                    // bytes then hold whatever attachments were appended before the failure.
                    ie.printStackTrace();
                }
            }
            // getBytes with no charset uses the platform default encoding for the timestamp and
            // the time label.
            bo.write(ds.timestamp.getBytes());
            bo.write(ds.sign);
            bo.write(currentTimeLable.getBytes());

            // The combined bytes are Base64-encoded and handed to the transport session's cmsSign
            // declared as BASE64 data; the resulting string becomes the delivery content.
            String actuallyNeeded = Base64Encoder.encode(bo.toByteArray());

            String allDataSignedBySvkCMS = SignerSessionManager.getTransportSession().cmsSign(
                    SignData.asString(actuallyNeeded, DataFormat.valueOf("BASE64")).build());

            deliveryElement.setContent(allDataSignedBySvkCMS);

            signDocElement.addChild(deliveryElement);
            procsigns.addElement(signDocElement);
        }
        return procsigns.elements();
    }

    /**
     * Builds change_doc_state with the current numeric status, naming the document by ref or by
     * external id. The motive comes from attribute H, which must be present: it is the text after
     * the last "5=" up to the next tab character, which is code 9 in indexOf. For example, with H
     * ending in "5=late" followed by a tab, the motive is "late".
     */
    private XmlElement changeDocumentState(PersistentDocument pd, String ref) throws Exception {
        XmlElement xmlelement = new XmlElement("change_doc_state");
        if (ref == null) {
            xmlelement.setAttribute("doc_id", pd.getExternalID());
        } else {
            xmlelement.setAttribute("ref", ref);
        }
        xmlelement.setAttribute("doc_type", pd.getType());
        xmlelement.setAttribute("doc_state", Integer.toString(pd.getStatus()));

        String history = pd.getAttribule("H");
        int beginIndex = history.lastIndexOf("5=");
        String movite = history.substring(beginIndex + 2, history.indexOf(9, beginIndex));
        xmlelement.setAttribute("motive", movite);

        Handler.writeLog("Изменение статуса " + xmlelement);
        return xmlelement;
    }

    private XmlElement readDocument(PersistentDocument pd) {
        XmlElement child = new XmlElement("read");
        child.setAttribute("doc_id", pd.getExternalID());
        child.setAttribute("doc_type", pd.getType());
        Handler.writeLog("Документ прочитан " + child);
        return child;
    }

    /**
     * Returns a save_rcpt element carrying attribute RCPT as recipient when RCPT_CH is present and
     * not "0". For example, RCPT_CH "1" yields an element, while a missing or "0" value yields
     * null, which callers treat as nothing to send.
     */
    private XmlElement getSaveRecipientRequest(PersistentDocument pd, String ref)
            throws Exception {
        String recipientChecked = pd.getAttribule("RCPT_CH");
        if (recipientChecked != null && !recipientChecked.equals("0")) {
            XmlElement recipientRequest = new XmlElement("save_rcpt");
            recipientRequest.setAttribute("doc_type", pd.getType());
            recipientRequest.setAttribute("recipient", pd.getAttribule("RCPT"));
            if (ref == null) {
                recipientRequest.setAttribute("doc_id", pd.getExternalID());
            } else {
                recipientRequest.setAttribute("ref", ref);
            }
            return recipientRequest;
        } else {
            return null;
        }
    }

    /**
     * Turns attribute AH, a comma-separated list, into attachment requests. An entry starting with
     * # adds the attachment whose local id follows the mark, and any other entry deletes the
     * attachment with that id. For AH "#15,7" the result is an insert_attach for attachment 15
     * with its Base64 bytes and a delete_attach with id 7. Without AH the enumeration is empty.
     */
    private Enumeration processAttach(PersistentDocument pd, String ref) throws CountersException {
        XmlElement covers = new XmlElement("cover");
        Handler.writeLog("Обработка вложений");
        Handler.writeLog("A=" + pd.getAttribule("A"));
        Handler.writeLog("AH=" + pd.getAttribule("AH"));
        String AH = pd.getAttribule("AH");

        if (AH == null) {
            return covers.enumerateChildren();
        }

        // Maps attachment ID to NAME from attribute A so each insert can carry a name. An id
        // missing from A yields a null name, and a read error leaves the map partly filled.
        Map names = new HashMap();
        String Attach_ids = pd.getAttribule("A");
        if (Attach_ids != null && Attach_ids.length() > 0) {
            try (ByteArrayInputStream bis2 = new ByteArrayInputStream(Attach_ids.getBytes("Cp1251"))) {
                while (bis2.available() != 0) {
                    TypedContent cin = ContentConverter.toTypedContentWithType(bis2);
                    names.put(cin.get("ID"), cin.get("NAME"));
                }
            } catch (IOException ie) {
            }
        }

        StringTokenizer stringtokenizer = new StringTokenizer(AH, ",");
        while (stringtokenizer.hasMoreTokens()) {
            String historyEntry = stringtokenizer.nextToken();

            if (historyEntry.startsWith("#")) {
                Attachment attachment;
                attachment = (Attachment) clientDao.load(new Long(historyEntry.substring(1)));

                XmlElement insert_attach = new XmlElement("insert_attach");
                // Only inserts use ref; the delete_attach below always names the document by
                // external id.
                if (ref == null) {
                    insert_attach.setAttribute("doc_id", pd.getExternalID());
                } else {
                    insert_attach.setAttribute("ref", ref);
                }
                String attachName = (String) names.get(historyEntry.substring(1));
                insert_attach.setAttribute("name", attachName);
                insert_attach.setAttribute("doc_type", pd.getType());
                insert_attach.setAttribute("id", historyEntry.substring(1));
                insert_attach.setAttribute("content_type", attachment.getType());
                Handler.writeLog("Добавление вложения: " + insert_attach);
                insert_attach.setContent(Base64Encoder.encode(attachment.getBytes()));
                covers.addChild(insert_attach);
            } else {
                XmlElement delete_attach = new XmlElement("delete_attach");
                delete_attach.setAttribute("id", historyEntry);
                delete_attach.setAttribute("doc_id", pd.getExternalID());
                delete_attach.setAttribute("doc_type", pd.getType());
                covers.addChild(delete_attach);
                Handler.writeLog("Удаление вложения: " + delete_attach);
            }
        }
        return covers.enumerateChildren();
    }

    /**
     * Collects the DocLinks records whose replication status is the given operation, keyed by the
     * status doc_id, and skips any link with an end already sent in a transaction. An end inserted
     * in this batch keeps its local id and is named by its request id from docs2req, while any
     * other end has its id replaced by the external id. Hashtable keys come back in no fixed
     * order, so the link requests have no set order among themselves.
     */
    private Hashtable getDocLinks(String operation) throws Exception {
        DocLinks docLinks;
        ReplicationStatus rs;
        int DOC_LINKS_SCHEMA = clientDao.getSchemaId(DocLinks.class);
        Hashtable h = new Hashtable();
        List repStatusSet = clientDao.listReplicationStatus(operation);
        for (Object aRepStatusSet : repStatusSet) {
            rs = (ReplicationStatus) aRepStatusSet;
            if (DOC_LINKS_SCHEMA == clientDao.getSchemaId(rs.doc_id)) {
                docLinks = (DocLinks) clientDao.load(rs.doc_id);
                if (!tranDocId.contains(docLinks.targetId) && !tranDocId.contains(docLinks.linkedId)) {
                    String linkedRef = docs2req.get(docLinks.linkedId);
                    if( linkedRef == null ) {
                        docLinks.linkedId = getExternalDocId(docLinks.linkedId);
                    }

                    String targetRef = docs2req.get(docLinks.targetId);
                    if (targetRef == null) {
                        docLinks.targetId = getExternalDocId(docLinks.targetId);
                    }

                    XmlElement xml = docLinks.toXML(targetRef, linkedRef);
                    h.put(rs.doc_id, xml);
                }
            }
        }
        return h;
    }

    /**
     * Looks up the id mapping for a local id and parses its external id as a long; a non-numeric
     * external id throws NumberFormatException.
     */
    private long getExternalDocId(Long docID) throws SinkerException {
        IdMapClass idMapClass = clientDao.findExistIdMapClass(docID);
        return Long.parseLong(idMapClass.ExternalId);
    }

    /**
     * Handles only doc/payment documents that are the linked side of at least one DocLinks record.
     * The first such link decides which target document goes into the transaction, and any further
     * links are ignored. Payments without a link are left to addDocs.
     */
    private void processNewPayments(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {

        PersistentDocument pd = clientDao.loadDocumentById(rs.doc_id);
        if (! "doc/payment".equals(pd.getType())){
            return;
        }

        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");

        List links = clientDao.listDocLinksByLinkedId(rs.doc_id);
        if (links.isEmpty()) {
            return;
        }
        DocLinks docLinks = ((DocLinks) links.get(0));
        processInsertSignTransaction(docLinks, docLinks.oid, pd, rf, top, rs);
    }

    /**
     * Builds one transaction holding the inserted source document, the inserted link target, the
     * link between them, the source's attachment changes and, for insert.sign, its signatures.
     * Both document ids join tranDocId, and the source's request id goes into paymentAppId2reqId
     * so later cash requests can point at it. The link request is registered under oid.
     */
    private void processInsertSignTransaction(DocLinks docLinks, Long oid, PersistentDocument pd, RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        XmlElement transaction = new XmlElement("transaction");

        XmlElement insPD = rf.makeNextRequest();
        insPD.addChild(insertDocument(pd));
        transaction.addChild(insPD);
        requests.register(insPD, rs.doc_id);
        tranDocId.add(rs.doc_id);
        String sourceRefId = insPD.getStringAttribute("id");
        paymentAppId2reqId.put(rs.doc_id, sourceRefId);

        // The link target is inserted as a second request of the same transaction, and its request
        // id names the target end of the link.
        PersistentDocument pdDanger = clientDao.loadDocumentById(docLinks.targetId);

        XmlElement insProd = rf.makeNextRequest();
        insProd.addChild(insertDocument(pdDanger));
        transaction.addChild(insProd);
        requests.register(insProd, docLinks.targetId);
        tranDocId.add(docLinks.targetId);
        String targetRefId = insProd.getStringAttribute("id");

        XmlElement insLink = rf.makeNextRequest();
        // Both ends are given as request ids because both documents are inserted in this
        // transaction.
        insLink.addChild(docLinks.toXML(targetRefId, sourceRefId));
        transaction.addChild(insLink);
        requests.register(insLink, oid);

        Enumeration enumeration = processAttach(pd, sourceRefId);
        while (enumeration.hasMoreElements()) {
            XmlElement insAt = rf.makeNextRequest();
            insAt.addChild((XmlElement) enumeration.nextElement());
            transaction.addChild(insAt);
            requests.register(insAt, rs.doc_id);
        }

        if ("insert.sign".equals(rs.status)) {
            enumeration = signDocument(pd, sourceRefId, rs.doc_id);
            while (enumeration.hasMoreElements()) {
                XmlElement signPD = rf.makeNextRequest();
                signPD.addChild((XmlElement) enumeration.nextElement());
                transaction.addChild(signPD);
                requests.register(signPD, rs.doc_id);
            }
        }

        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        top.addChild(transaction);
    }

    /**
     * Requires exactly one link where the payment app is the linked side. Any other count, zero
     * included, throws SinkerException code 4 before anything is added to top.
     */
    private void processNewPaymentApps(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        PersistentDocument pd = clientDao.loadDocumentById(rs.doc_id);
        if (! "doc/payment_app".equals(pd.getType())){
            return;
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
        List links = clientDao.listDocLinksByLinkedId(rs.doc_id);
        if (links.size() == 1) {
            processInsertSignTransaction((DocLinks) links.get(0), ((DocLinks) links.get(0)).oid, pd, rf, top, rs);
        } else {
            String errorMsg = "Payment app [id=" + rs.doc_id+ "] has more than 1 link";
            Handler.writeLog(errorMsg);
            throw new SinkerException(4, errorMsg);
        }
    }

    /**
     * For a payment app with exactly one link, adds a transaction with its status change. When its
     * status is 9005, the linked target document is updated first inside the same transaction. As
     * with new payment apps, a link count other than one throws SinkerException code 4.
     */
    private void processChangeStatusPaymentApp(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        PersistentDocument pdPay = clientDao.loadDocumentById(rs.doc_id);
        if (! "doc/payment_app".equals(pdPay.getType())){
            return;
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
        List links = clientDao.listDocLinksByLinkedId(rs.doc_id);
        if (links.size() == 1) {

            XmlElement transaction = new XmlElement("transaction");
            if(pdPay.status == 9005) {
                DocLinks msg = (DocLinks) links.get(0);
                Long pid = msg.targetId;
                PersistentDocument pdCpr = clientDao.loadDocumentById(pid);
                // update writes into the transaction element instead of the doc cover and skips
                // the target if it is already in tranDocId; the id is added afterwards so addDocs
                // does not send it again.
                update(transaction, rf, pdCpr, pid);
                tranDocId.add(pid);
            }

            changeState(transaction, rf, pdPay, rs.doc_id);
            tranDocId.add(rs.doc_id);

            Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
            top.addChild(transaction);
        } else {
            String errorMsg = "Payment app [id=" + rs.doc_id+ "] has more than 1 link";
            Handler.writeLog(errorMsg);
            throw new SinkerException(4, errorMsg);
        }
    }

    /**
     * Runs for every inserted document. The link query is filtered by this document id and the
     * refuse_accept and incoming_payment_request types, and the method returns early when it finds
     * nothing. For a match it inserts the document, re-sends the related links, links the document
     * to each target and signs it for insert.sign, all in one transaction.
     */
    private void processNewRefuseAccepts(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        List links = clientDao.listDocLinks(rs.doc_id, null, null, null, "doc/refuse_accept", "doc/incoming_payment_request" );
        if (links.isEmpty()){
            return;
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
        PersistentDocument pdRefuseAccept = clientDao.loadDocumentById(rs.doc_id);

        XmlElement ra = rf.makeNextRequest();
        ra.addChild(insertDocument(pdRefuseAccept));
        XmlElement transaction = new XmlElement("transaction");
        transaction.addChild(ra);
        requests.register(ra, rs.doc_id);
        String raRefId = ra.getStringAttribute("id");

        for (Object linkItem : links) {
            DocLinks msg1 = (DocLinks) linkItem;
            Handler.writeLog(msg1.toString());
            PersistentDocument pdip = clientDao.loadDocumentById(msg1.targetId);

            Long pid = msg1.targetId;
            // For each target, the links found by its id together with 9002 are sent again, with
            // both ends rewritten to external ids.
            List uRef = clientDao.listDocLinks(null, pid, Long.valueOf(9002L), null, "doc/refuse_accept", "doc/incoming_payment_request");
            for (Object aURef : uRef) {
                DocLinks msg = (DocLinks) aURef;
                msg.linkedId = getExternalDocId(msg.linkedId);
                msg.targetId = getExternalDocId(msg.targetId);

                XmlElement insLinkRef = rf.makeNextRequest();
                insLinkRef.addChild(msg.toXML());
                requests.register(insLinkRef, msg.oid);
                transaction.addChild(insLinkRef);
            }

            // The target is marked as sent using its local id before that id is replaced by the
            // external id parsed from the target document.
            tranDocId.add(msg1.targetId);
            msg1.targetId = Long.parseLong(pdip.getExternalID());

            // The new link names the target by its external id and the refuse/accept document by
            // its insert request id.
            XmlElement newLink = msg1.toXML(null, raRefId);
            XmlElement link = rf.makeNextRequest();
            link.addChild(newLink);
            transaction.addChild(link);
            requests.register(link, msg1.oid);
        }

        if (rs.status.equals("insert.sign")) {
            Enumeration en = signDocument(pdRefuseAccept, raRefId, rs.doc_id);
            while (en.hasMoreElements()) {
                XmlElement child = rf.makeNextRequest();
                child.addChild((XmlElement) en.nextElement());
                transaction.addChild(child);
                requests.register(child, rs.doc_id);
            }
        }
        tranDocId.add(rs.doc_id);
        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        top.addChild(transaction);
    }

    /**
     * Handles the two confirmation types in one transaction. It inserts the confirmation, marks
     * the document named by REQUEST_DOC_ID as read and adds the recipient request. Attachment
     * changes are added for bargain confirmations only, and signatures for insert.sign.
     * REQUEST_DOC_ID is an external id, resolved with loadExistDocumentByExtId to a local document
     * whose oid drives the read request.
     */
    private void processNewConfirmationDocs(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {

        PersistentDocument pd = clientDao.loadDocumentById(rs.doc_id);
        String pdType = pd.getType();
        if (! "doc/bargain_confirmation".equals(pdType) &&
                ! "doc/balance_confirmation".equals(pdType)) {
            return;
        }

        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement ci = rf.makeNextRequest();
        ci.addChild(insertDocument(pd));
        XmlElement transaction = new XmlElement("transaction");
        transaction.addChild(ci);
        String ciid = ci.getStringAttribute("id");
        requests.register(ci, rs.doc_id);

        String requestId = pd.getStringValue("REQUEST_DOC_ID");
        PersistentDocument requestDoc = clientDao.loadExistDocumentByExtId(requestId);
        Long requestOid = requestDoc.oid;
        read(transaction,rf, requestDoc, requestOid);
        // Marked after the read call, because read itself skips ids already in tranDocId.
        tranDocId.add(requestOid);

        XmlElement engage = getSaveRecipientRequest(pd, ciid);
        if (engage != null) {
            XmlElement engageRequest = rf.makeNextRequest();
            engageRequest.addChild(engage);
            transaction.addChild(engageRequest);
            requests.register(engageRequest, rs.doc_id);
        }

        if ("doc/bargain_confirmation".equals(pdType)) {
            Enumeration en = processAttach(pd, ciid);
            while (en.hasMoreElements()) {
                XmlElement child = rf.makeNextRequest();
                child.addChild((XmlElement) en.nextElement());
                transaction.addChild(child);
                requests.register(child, rs.doc_id);
            }
        }

        if (rs.status.equals("insert.sign")) {
            Enumeration en = signDocument(pd, ciid, rs.doc_id);
            while (en.hasMoreElements()) {
                XmlElement child = rf.makeNextRequest();
                child.addChild((XmlElement) en.nextElement());
                transaction.addChild(child);
                requests.register(child, rs.doc_id);
            }
        }

        tranDocId.add(rs.doc_id);
        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        top.addChild(transaction);
    }

    /**
     * Inserts a cash request, then handles each link found with 9002 in the last filter position:
     * the target's own links with 9002 are re-sent, and the cash request is linked to the target.
     * The target is named by the request id from paymentAppId2reqId when the first insert pass
     * created one, otherwise by its external id. The cash request end is always its insert request
     * id.
     */
    private void processNewCashRequests(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        PersistentDocument pd = clientDao.loadDocumentById(rs.doc_id);
        if (!("doc/cash_request".equals(pd.getType()))) {
            return;
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");

        XmlElement transaction = new XmlElement("transaction");

        XmlElement insPL = rf.makeNextRequest();
        insPL.addChild(insertDocument(pd));
        transaction.addChild(insPL);

        requests.register(insPL, rs.doc_id);
        tranDocId.add(rs.doc_id);
        String plId = insPL.getStringAttribute("id");

        List links = clientDao.listDocLinks(rs.doc_id, null, null, Long.valueOf(9002L));
        for (Object linkItem : links) {
            DocLinks msg = (DocLinks) linkItem;
            // pid keeps the local id for the map lookup and for tranDocId after msg.targetId is
            // overwritten below.
            long pid = msg.targetId;
            List us2 = clientDao.listDocLinks(null, Long.valueOf(pid), Long.valueOf(9002L), null);
            if (!us2.isEmpty()) {
                updateLinks(rf, transaction, us2);
            }

            String prodDocId = paymentAppId2reqId.get(pid);
            if (prodDocId == null) {
                msg.targetId = getExternalDocId(pid);
            }

            XmlElement link = rf.makeNextRequest();
            link.addChild(msg.toXML(prodDocId, plId));
            transaction.addChild(link);
            requests.register(link, msg.oid);

            tranDocId.add(pid);
        }

        if (rs.status.equals("insert.sign")) {
            Enumeration en = signDocument(pd, plId, rs.doc_id);
            while (en.hasMoreElements()) {
                XmlElement signPD = rf.makeNextRequest();
                signPD.addChild((XmlElement) en.nextElement());
                transaction.addChild(signPD);
                requests.register(signPD, rs.doc_id);
            }
        }

        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        top.addChild(transaction);
    }

    /**
     * Like processNewCashRequests, but sends update_doc and first re-sends the links found with
     * 9002 in the third filter position. In each link the target becomes its external id unless it
     * has a request id in paymentAppId2reqId, and the cash request end is always turned into its
     * external id.
     */
    private void processUpdateCashRequests(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        PersistentDocument pd = clientDao.loadDocumentById(rs.doc_id);
        if (!("doc/cash_request".equals(pd.getType()))) {
            return;
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");

        XmlElement transaction = new XmlElement("transaction");

        XmlElement upPL = rf.makeNextRequest();
        upPL.addChild(updateDocument(pd));
        transaction.addChild(upPL);

        requests.register(upPL, rs.doc_id);
        tranDocId.add(rs.doc_id);

        List us2 = clientDao.listDocLinks(rs.doc_id, null, Long.valueOf(9002L), null);
        // An empty list adds nothing, since updateLinks just loops over it.
        updateLinks(rf, transaction, us2);

        List links = clientDao.listDocLinks(rs.doc_id, null, null, Long.valueOf(9002L));
        for (Object linkItem : links) {
            DocLinks msg = (DocLinks) linkItem;
            long pid = msg.targetId;

            us2 = clientDao.listDocLinks(null, Long.valueOf(pid), Long.valueOf(9002L), null);
            if (!us2.isEmpty()) {
                updateLinks(rf, transaction, us2);
            }

            String prodDocId = paymentAppId2reqId.get(pid);
            if (prodDocId == null) {
                msg.targetId = getExternalDocId(pid);
            }
            msg.linkedId = getExternalDocId(msg.linkedId);

            XmlElement link = rf.makeNextRequest();
            link.addChild(msg.toXML(prodDocId, null));
            transaction.addChild(link);
            requests.register(link, msg.oid);
            tranDocId.add(pid);
        }

        if (rs.status.equals("update.sign")) {
            Enumeration en = signDocument(pd, null, rs.doc_id);
            while (en.hasMoreElements()) {
                XmlElement sign = rf.makeNextRequest();
                sign.addChild((XmlElement) en.nextElement());
                transaction.addChild(sign);
                requests.register(sign, rs.doc_id);
            }
        }

        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        top.addChild(transaction);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //            синхронизация  платежа
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void processUpdatePayments(RequestFactory rf, XmlElement top, ReplicationStatus rs) throws Exception {
        // Sends an updated payment in one transaction. Links found with 9002 in the third filter
        // position are re-sent and the first one's target is deleted. The target of the first link
        // with 9002 in the fourth position is then inserted or updated, and attachment changes
        // and, for update.sign, signatures follow.
        PersistentDocument pd = clientDao.loadDocumentById(rs.doc_id);
        if (!("doc/payment".equals(pd.getType()))) {
            return;
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement transaction = new XmlElement("transaction");

        XmlElement insPL = rf.makeNextRequest();
        insPL.addChild(updateDocument(pd)); // update
        transaction.addChild(insPL);

        requests.register(insPL, rs.doc_id);
        tranDocId.add(rs.doc_id);

        List links = clientDao.listDocLinks(rs.doc_id, null, Long.valueOf(9002L), null);
        if (!links.isEmpty()) {
            // Only the first link's target is removed, while updateLinks re-sends and marks every
            // link in the list.
            long pid = ((DocLinks) links.get(0)).targetId;
            updateLinks(rf, transaction, links);
            PersistentDocument pdip = clientDao.loadDocumentById(pid);

            XmlElement ipd = rf.makeNextRequest();
            ipd.addChild(removeDocument(pdip));
            transaction.addChild(ipd);

            requests.register(ipd, pid);
        }

        links = clientDao.listDocLinks(rs.doc_id, null, null, Long.valueOf(9002L));
        if (!links.isEmpty()) {
            DocLinks msg = (DocLinks) links.get(0);
            PersistentDocument pdip = clientDao.loadDocumentById(msg.targetId);
            XmlElement upLink = rf.makeNextRequest();
            // With no external id, the target is inserted and the link is re-sent naming it by the
            // new request id, with the payment's external id as the linked end; otherwise the
            // target is just updated.
            if (pdip.externalId == null) {
                upLink.addChild(insertDocument(pdip));
                transaction.addChild(upLink);

                requests.register(upLink, msg.targetId);
                tranDocId.add(msg.targetId);
                String ciid = upLink.getStringAttribute("id");

                upLink = rf.makeNextRequest();
                msg.linkedId = Long.parseLong(pd.getExternalID());
                upLink.addChild(msg.toXML(ciid,null));
                transaction.addChild(upLink);

                requests.register(upLink, msg.oid);
            } else {
                upLink.addChild(updateDocument(pdip));
                transaction.addChild(upLink);

                requests.register(upLink, msg.targetId);
                tranDocId.add(msg.targetId);
            }
        }

        Enumeration enumeration = processAttach(pd, null);
        while (enumeration.hasMoreElements()) {
            XmlElement insAt = rf.makeNextRequest();
            insAt.addChild((XmlElement) enumeration.nextElement());
            transaction.addChild(insAt);
            requests.register(insAt, rs.doc_id);
        }

        if ("update.sign".equals(rs.status)) {
            enumeration = signDocument(pd, null, rs.doc_id);
            while (enumeration.hasMoreElements()) {
                XmlElement signPL = rf.makeNextRequest();
                signPL.addChild((XmlElement) enumeration.nextElement());
                transaction.addChild(signPL);
                requests.register(signPL, rs.doc_id);
            }
        }
        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        top.addChild(transaction);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //            синхронизация  линков внутри транзакции
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateLinks(RequestFactory rf, XmlElement transaction, List<DocLinks> links) throws SinkerException {
        // Each link's local target id is added to tranDocId before the ids are rewritten, because
        // after the rewrite targetId holds the external id. The DocLinks objects in the list are
        // changed in place.
        for (Object linkItem : links) {
            DocLinks msg = (DocLinks) linkItem;
            tranDocId.add(msg.targetId);

            msg.targetId = getExternalDocId(msg.targetId);
            msg.linkedId = getExternalDocId(msg.linkedId);
            XmlElement upLink = rf.makeNextRequest();
            upLink.addChild(msg.toXML(null, null));
            transaction.addChild(upLink);
            requests.register(upLink, msg.oid);
        }
    }

    /**
     * Builds a transaction that updates the document, sends its stored signatures and then deletes
     * it, naming it by external id throughout. The update and delete requests are registered
     * without an id and the signatures under doc_id. The id joins tranDocId only once the element
     * is built, so an exception leaves it unmarked.
     */
    private XmlElement createUpdateSignRemoveTransaction(RequestFactory rf, PersistentDocument pd, long doc_id) throws Exception {
        Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
        XmlElement transaction = new XmlElement("transaction");

        XmlElement upd = rf.makeNextRequest();
        XmlElement clonedNode = updateDocument(pd);
        upd.addChild(clonedNode);
        transaction.addChild(upd);
        requests.register(upd);

        Enumeration en = signDocument(pd, null, doc_id);
        while (en.hasMoreElements()) {
            XmlElement child = rf.makeNextRequest();
            child.addChild((XmlElement) en.nextElement());
            transaction.addChild(child);
            requests.register(child, doc_id);
        }

        XmlElement ipd = rf.makeNextRequest();
        clonedNode = removeDocument(pd);
        ipd.addChild(clonedNode);
        transaction.addChild(ipd);
        requests.register(ipd);

        Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
        tranDocId.add(doc_id);
        return transaction;
    }

    /**
     * Chooses the content type from the numeric status: 9003 gives PATTERN and 9009 gives DRAFT.
     * 9008 gives DRAFT only when the last cycle of the history parsed from H has a change to
     * ST_DRAFT or ST_DRAFT_LOCAL, and DOCUMENT otherwise. Any other status gives DOCUMENT.
     */
    private ContentType getContentType(PersistentDocument document) {
        switch (document.getStatus()) {
            case 9003:
                return ContentType.PATTERN;
            case 9008:
                String historyString = document.getAttribule("H");
                InfHistory history = HistoryParser.parseHistory(historyString);

                InfStatus[] draftStatuses = {InfStatus.ST_DRAFT, InfStatus.ST_DRAFT_LOCAL};
                for (InfStatus draftStatus : draftStatuses) {
                    if (history.getStateChangeRecordInLastCycle(draftStatus) != null) {
                        return ContentType.DRAFT;
                    }
                }

                return ContentType.DOCUMENT;
            case 9009:
                return ContentType.DRAFT;
            default:
                return ContentType.DOCUMENT;
        }
    }
}
