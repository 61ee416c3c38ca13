/*
 * Turns locally pending document changes, found through ReplicationStatus records in the object
 * database, into XML transaction elements for an outgoing sync request, and records each element
 * in the TransactionLog. addReplicationTransactions runs first: it loads the client's permissions,
 * then bundles linked targets, delivery documents and channel settings together with their linked
 * documents into wrapper transactions. gatherDocuments then walks every replication record,
 * filters by account and permission, and emits transactions chosen by each record's status string,
 * followed by link deletions and additions. The two passes share processedIds, so documents
 * bundled in the first pass are not inserted or signed again by the second, and channelRequestIds,
 * which maps internal document ids to transaction ids so later elements can refer to them by ref.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.crl.Base64Encoder;
import com.melrinia.crl.DocumentPlugin;
import com.melrinia.util.XmlElement;
import com.melrinia.util.ObjectQuery;
import com.melrinia.crl.Messages;
import com.melrinia.crl.RequestSender;
import com.melrinia.crl.ObjectSet;
import com.melrinia.crl.DocumentPlugins;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;
import com.melrinia.harver.core.ClientInfo;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncStatus;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The collections below are filled during a run and never cleared by this class, so their contents
 * carry over between calls on the same instance.
 */
public class ClientRequestDocumentGatherer {
	private ObjectDatabase database;
	private RequestSender requestSender;
	/**
	 * Written into every delivery element and appended to the bytes that buildSignDocs signs.
	 */
	private String timestamp;
	private TransactionLog transactionLog;
	/**
	 * Stays null until initClientInfo runs, and only addReplicationTransactions calls that;
	 * hasAccess dereferences it, so gatherDocuments needs addReplicationTransactions to have run
	 * first on this instance whenever a database is present.
	 */
	private ClientInfo clientInfo = null;
	/**
	 * Keyed by account concatenated with client id; gatherDocuments skips documents whose value is
	 * "0" or "-1". initClientInfo replaces it only when key login is used, otherwise it stays
	 * empty and the account check is bypassed.
	 */
	private Hashtable unallowedAccounts = new Hashtable();
	/**
	 * Internal ids of documents and linked documents already placed in wrapper transactions by
	 * addReplicationTransactions; writeInsert, writeInsertSign, the read.sign branch and
	 * collectByStatus consult it to avoid emitting them again.
	 */
	private Vector processedIds = new Vector();
	/**
	 * Maps an internal document id (Long) to the id attribute of the transaction carrying its
	 * insert or import; read for delivery documents' channel_req_id and for link refs in
	 * collectByStatus.
	 */
	private Hashtable channelRequestIds = new Hashtable();

	/**
	 * A null objectDB is accepted: both public methods then return at once without touching the
	 * sender or the log.
	 */
	public ClientRequestDocumentGatherer(RequestSender requestSender, String timestamp, TransactionLog transactionLog, ObjectDatabase objectDB) {
		this.requestSender = requestSender;
		this.timestamp = timestamp;
		this.database = objectDB;
		this.transactionLog = transactionLog;
	}

	/**
	 * Appends one wrapper transaction per qualifying document to replicationTransactions and also
	 * hands each wrapper to transactionLog.addTransaction.
	 */
	public void addReplicationTransactions(XmlFactory xmlFactory, XmlElement replicationTransactions) throws DocSyncException, SinkerException, IOException {
		if (database == null) return;
		// Must precede every hasAccess call below; it also fills unallowedAccounts, which only
		// gatherDocuments reads.
		initClientInfo();
				
		// Replication records cover several object classes; this class id limits the loop to
		// PersistentDocument objects.
		int classID = database.getClassId(PersistentDocument.class.getName());
		// Only these six statuses are bundled here; statuses such as update or
		// insert.change_status are left entirely to gatherDocuments.
		ObjectQuery docsQuery = new ObjectQuery(ReplicationStatus.class, "status=={0} || status=={1} || status=={2} || status=={3} || status=={4} || status=={5}",
							"insert", "insert.sign", "read", "import", "import.sign", "read.sign");
		ObjectSet insertedDocuments = database.query(docsQuery);
		for (int n=0;n<insertedDocuments.getObjectCount();++n) {
			ReplicationStatus rs = (ReplicationStatus)insertedDocuments.getObject(n);
			if (classID != database.getObjectClassId(rs.doc_id))
				continue;
				
			// Links in which this document is the target; their linked documents travel inside the
			// same wrapper.
			ObjectQuery atcQuery = new ObjectQuery(DocLinks.class, "targetId=={0}", new Object[] {rs.doc_id});
			ObjectSet atcs = database.query(atcQuery);
			
			PersistentDocument pd = (PersistentDocument)database.getObject(rs.doc_id);
			String type = pd.getType();
			
			// A document qualifies if it is the target of at least one link, or its type starts
			// with doc/delivery_, or equals doc/channels_settings; anything else is left to
			// gatherDocuments untouched.
			if ((atcs.getObjectCount() > 0) || (type.startsWith("doc/delivery_")) || (type.equals("doc/channels_settings"))) {
				if (!hasAccess(type)) {
					continue;
				}

				Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");

				XmlElement transaction = xmlFactory.createTransaction();
				
				// Only the plain import status produces import_doc; import.sign and both read
				// statuses go out as insert_doc.
				if (rs.status.equals("import"))
					transaction.addChild(createImportDoc(pd));
				else
					transaction.addChild(createInsertDoc(pd));
				
				XmlElement transactionWrapper = new XmlElement("transaction");
				transactionWrapper.addChild(transaction);
				// The wrapper id is the loop index n, so ids are unique within this call but skip
				// records that did not qualify, e.g. only records 0 and 2 qualifying gives ids "0"
				// and "2".
				transactionWrapper.setAttribute("id", String.valueOf(n));
				
				transactionLog.addDocumentElement(transaction, rs.doc_id);
				// docRef is the id the factory put on the inner transaction, not the wrapper id;
				// sign docs and link elements point at the main document through it.
				String docRef = transaction.getAttribute("id");
				// Stored before the linked documents below become insert_doc elements, so a linked
				// delivery document whose content value "1" names this document receives this id
				// as channel_req_id.
				channelRequestIds.put(rs.doc_id, docRef);
				if (rs.status.equals("insert.sign") || rs.status.equals("import.sign") || rs.status.equals("read.sign")) {
					Enumeration e = buildSignDocs(pd, docRef, rs.doc_id);
					while (e.hasMoreElements()) {
						XmlElement doc = (XmlElement)e.nextElement();
						XmlElement temp = xmlFactory.createTransaction();
						temp.addChild(doc);
						transactionWrapper.addChild(temp);
						transactionLog.addDocumentElement(temp, rs.doc_id);
					}
				}
				// Marks the document so gatherDocuments neither inserts it again nor, for
				// read.sign, re-sends its signatures.
				processedIds.addElement(rs.doc_id);

				// Sign docs of linked documents are held here keyed by their transaction id and
				// appended only after every link; Hashtable enumeration gives them no defined
				// order.
				Hashtable signs = new Hashtable();
				Hashtable idTemp = new Hashtable();

				for (int i=0;i<atcs.getObjectCount();++i) {
					DocLinks link = (DocLinks)atcs.getObject(i);
					PersistentDocument linkedDoc = (PersistentDocument)database.getObject(new Long(link.linkedId));
					// Skips a linked document without access; the remaining links of this target
					// are still considered.
					if (!hasAccess(linkedDoc.getType()))
						continue;
					
					Handler.writeLog(link.toString());
					// Only linked documents with status at or above 9000 are sent, each as
					// insert_doc followed by its link element; lower statuses drop both the
					// document and its link from this wrapper.
					if (linkedDoc.getStatus() >= 9000) {
						XmlElement atcTransaction = xmlFactory.createTransaction();
						atcTransaction.addChild(createInsertDoc(linkedDoc));
						transactionWrapper.addChild(atcTransaction);
						transactionLog.addDocumentElement(atcTransaction, new Long(link.linkedId));
						processedIds.addElement(new Long(link.linkedId));
						String linkedRef = atcTransaction.getAttribute("id");
						// Exactly 9001 additionally sends the linked document's signatures,
						// referring to it by linkedRef instead of an external id.
						if (linkedDoc.getStatus() == 9001) {
							Enumeration e = buildSignDocs(linkedDoc, linkedRef, new Long(link.linkedId));
							while (e.hasMoreElements()) {
								XmlElement doc = (XmlElement)e.nextElement();
								XmlElement temp = xmlFactory.createTransaction();
								temp.addChild(doc);
								String tempRef = temp.getAttribute("id");
								idTemp.put(tempRef, new Long(link.linkedId));
								signs.put(tempRef, temp);
							}
						}
						
						// The link element refers to both sides by transaction ids from this
						// wrapper and is logged under the link object's own id.
						XmlElement docLink = link.toXML(docRef, linkedRef);
						XmlElement linkTransaction = xmlFactory.createTransaction();
						linkTransaction.addChild(docLink);
						transactionWrapper.addChild(linkTransaction);
						transactionLog.addDocumentElement(linkTransaction, atcs.getObjectId(i));
					}
				}
				
				// Deferred sign transactions are appended last, after the linked inserts whose
				// transaction ids they reference.
				Enumeration e = idTemp.keys();
				while (e.hasMoreElements()) {
					String ref = (String)e.nextElement();
					transactionWrapper.addChild((XmlElement)signs.get(ref));
					transactionLog.addDocumentElement((XmlElement)signs.get(ref), (Long)idTemp.get(ref));
				}
				Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transactionWrapper.toString());
				transactionLog.addTransaction(transactionWrapper);
				replicationTransactions.addChild(transactionWrapper);
			}
		}
		return;
	}

	/**
	 * Builds the doc package in three phases: filter replication records into a cache, emit
	 * transactions per status, then emit link removals and additions. An in-progress status is
	 * sent first and a completed status with counts at the end; an unknown status throws before
	 * the completed status is sent.
	 */
	public XmlElement gatherDocuments(XmlFactory xmlFactory) throws DocSyncException, SinkerException, IOException {
		XmlElement docsPackage = new XmlElement("doc");
		Handler.writeLog("[ClientRequestDocumentGatherer] : DATABASE = "+database);
		if (database == null) return docsPackage;

		requestSender.sendStatus(SyncStatus.inProgress("REQUDocs", Messages.get("PrepareDocPkg")));

		// A null condition fetches every replication record whatever its status.
		ObjectQuery repStatusQuery = new ObjectQuery(ReplicationStatus.class, null);
		ObjectSet repStatusSet = database.query(repStatusQuery);
		
		Handler.writeLog("Получен список документов для синхронизации");
		
		int repStatusClassID = database.getClassId(PersistentDocument.class.getName());

		int insertCount = 0;
		int updateCount = 0;
		int deleteCount = 0;
		int signCount = 0;
		int changeStatusCount = 0;
		
		Handler.writeLog("[ClientRequestDocumentGatherer] : repStatusSet.getObjectCount() = "+repStatusSet.getObjectCount());

		DocumentCache docsCache = new DocumentCache();
		
        for (int n=0;n<repStatusSet.getObjectCount();++n) {
        	ReplicationStatus rs = (ReplicationStatus)repStatusSet.getObject(n);
        	// Link records live in the same table but fail this class check; collectByStatus
        	// handles them later.
        	if (repStatusClassID != database.getObjectClassId(rs.doc_id)) continue;
        	PersistentDocument pd = (PersistentDocument)database.getObject(rs.doc_id);
            
			// Account filtering applies only when unallowedAccounts is non-empty and the type's
			// plugin exposes both account and client id. The key is the two strings concatenated,
			// e.g. account "40702" and client "17" look up "4070217"; a missing entry or any other
			// value lets the document through.
			if (unallowedAccounts.size() > 0) {
				DocumentPlugin plugin = DocumentPlugins.getPlugin(pd.getType());
				if (plugin.hasAccount() && plugin.hasClientId()) {
					DocumentContent docContent = pd.getDocumentContent();
					String account = plugin.getAccount(docContent);
					String clientId = plugin.getClientId(docContent);
					String accessFlag = (String)unallowedAccounts.get(account + clientId);
					if ("0".equals(accessFlag) || "-1".equals(accessFlag))
						continue;
				}
			}
            
	        if (!hasAccess(pd.getType())) {
		        continue;			
	        	}				
	        	
	        // Если документ является связанным, то проверить тип целевого документа для
	        // определения возможности чтения
	        ObjectQuery docs = new ObjectQuery(DocLinks.class, "linkedId=={0}", new Object[] {rs.doc_id});
			ObjectSet atcs = database.query(docs);
			if (atcs.getObjectCount() > 0) {
				// Only the first link is checked when the document is linked to several targets.
				DocLinks l = (DocLinks)atcs.getObject(0);
				PersistentDocument p = (PersistentDocument)database.getObject(new Long(l.targetId));
				if (!hasAccess(p.getType())) {
					continue;
				}
			}
			
			// Only documents passing every filter above reach the emission loop.
			DocumentCacheItem docCacheItem = new DocumentCacheItem();
			docCacheItem.setReplicationStatus(rs);
			docCacheItem.setDocument(pd);
			docsCache.add(docCacheItem);
		}
			
		Vector tempVec = docsCache.getItems();
		for (int n=0;n<tempVec.size();++n) {
			DocumentCacheItem docCacheItem = (DocumentCacheItem)tempVec.elementAt(n);
 			PersistentDocument pd = docCacheItem.getDocument();
			ReplicationStatus rs = docCacheItem.getReplicationStatus();
			Handler.writeLog("[ClientRequestDocumentGather] : pd.getStatus() --> "+pd.getStatus());
			Handler.writeLog("[ClientRequestDocumentGather] : rs.status --> "+rs.status);

			// Each status maps to a fixed sequence of writes and counter increments; e.g.
			// update.sign.delete writes the update, its signatures and a delete, adding one each
			// to update, sign and delete. Plain read increments no counter, and sign.change_status
			// writes only the state change.
			if (rs.status.equals("insert")) {
				writeInsert(docsPackage, xmlFactory, pd, rs.doc_id, false);
				++insertCount;
			} else if (rs.status.equals("insert.sign")) {
					writeInsertSign(docsPackage, xmlFactory, pd, rs.doc_id, false);
					++insertCount;
					++signCount;
			} else if (rs.status.equals("insert.change_status")) {
					writeInsertChangeStatus(docsPackage, xmlFactory, pd, rs.doc_id, false);
					++insertCount;
					++changeStatusCount;
			} else if (rs.status.equals("update")) {
					writeUpdate(docsPackage, xmlFactory, pd);
					++updateCount;
			} else if (rs.status.equals("update.sign")) {
					writeUpdateSign(docsPackage, xmlFactory, pd, rs.doc_id);
					++updateCount;
					++signCount;
			} else if (rs.status.equals("update.change_status")) {
					writeUpdateChangeStatus(docsPackage, xmlFactory, pd, rs.doc_id);
					++updateCount;
					++changeStatusCount;
			} else if (rs.status.equals("change_status")) {
					writeChangeStatus(docsPackage, xmlFactory, pd, rs.doc_id);
					++changeStatusCount;
			} else if (rs.status.equals("sign")) {
					writeSign(docsPackage, xmlFactory, pd, rs.doc_id);
					++signCount;
			} else if (rs.status.equals("update.sign.delete")) {
					writeUpdateSign(docsPackage, xmlFactory, pd, rs.doc_id);
					writeDelete(docsPackage, xmlFactory, pd);
					++updateCount;
					++signCount;
					++deleteCount;
			} else if (rs.status.equals("delete")) {
					writeDelete(docsPackage, xmlFactory, pd);
					++deleteCount;
			} else if (rs.status.equals("sign.change_status")) {
					writeChangeStatus(docsPackage, xmlFactory, pd, rs.doc_id);
					++changeStatusCount;
			} else if (rs.status.equals("read")) {
					writeRead(docsPackage, xmlFactory, pd);
			} else if (rs.status.equals("read.change_status") || rs.status.equals("read.sign.change_status")) {
					writeRead(docsPackage, xmlFactory, pd);
					writeChangeStatus(docsPackage, xmlFactory, pd, rs.doc_id);
					++changeStatusCount;
			} else if (rs.status.equals("read.sign")) {
					writeRead(docsPackage, xmlFactory, pd);
					// A read.sign document bundled by addReplicationTransactions already carries
					// its sign docs in that wrapper, so only the read flag is written here.
					if (!processedIds.contains(rs.doc_id)) {
						writeSign(docsPackage, xmlFactory, pd, rs.doc_id);
						++signCount;
					}
			} else if (rs.status.equals("import")) {
					writeInsert(docsPackage, xmlFactory, pd, rs.doc_id, true);
					++insertCount;
			} else if (rs.status.equals("import.sign")) {
					writeInsertSign(docsPackage, xmlFactory, pd, rs.doc_id, true);
					++insertCount;
					++signCount;
			} else if (rs.status.equals("import.change_status")) {
					writeInsertChangeStatus(docsPackage, xmlFactory, pd, rs.doc_id, true);
					++insertCount;
					++changeStatusCount;
			} else {
					Handler.writeLog("Unknown replication status: " + rs.status);
					throw new SinkerException(4, "Unknown replication status: " + rs.status);
			}
		}
		
		// Link deletions are emitted before additions, each in its own transaction logged under
		// the link record's id.
		String[] statuses = {"delete", "add"};
		for (int i=0;i<statuses.length;++i) {
			String status = statuses[i];
			Hashtable linksByStatus = collectByStatus(status);
			
			Enumeration links = linksByStatus.keys();
			while (links.hasMoreElements()) {
				XmlElement transaction = xmlFactory.createTransaction();
				Long key = (Long)links.nextElement();
				transaction.addChild((XmlElement)linksByStatus.get(key));
				transactionLog.addDocumentElement(transaction, key);
				docsPackage.addChild(transaction);
			}
		}
		
		String repReportDoc = Messages.format("SyncStateInfo_1", new Object[] {
			Integer.toString(insertCount),
			Integer.toString(updateCount),
			Integer.toString(deleteCount),
			Integer.toString(signCount)
		});
		// The detail string lists counts as insert/update/delete/sign/change_status, e.g. two
		// inserts plus one update.sign.delete give "2/1/1/1/0"; the formatted report omits the
		// change-status count.
		requestSender.sendStatus(SyncStatus.completed("REQUDocs", "OK", insertCount+"/"+updateCount+"/"+deleteCount+"/"+signCount+"/"+changeStatusCount, repReportDoc));
		Handler.writeLog("Запрос на вставку: " + insertCount + ", обновление: " + updateCount  
			+ ", удаление: " + deleteCount + ", подпись: " + signCount + ", изменение статуса: " + changeStatusCount + " документов");
		return docsPackage;
	}

	/**
	 * Skips documents already bundled by addReplicationTransactions. Otherwise emits insert_doc or
	 * import_doc, then, if the recipient changed, a save_rcpt that refers to the new document by
	 * ref.
	 */
	private void writeInsert(XmlElement docsPackage, XmlFactory xmlFactory,PersistentDocument pd, Long key, boolean isImport) throws IOException {
		if (processedIds.contains(key)) return;
		Handler.writeLog("[ClientRequ] : "+(isImport ? "import" : "insert"));

		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(isImport ? createImportDoc(pd) : createInsertDoc(pd));
		docsPackage.addChild(transaction);
		String docRef = transaction.getAttribute("id");
		channelRequestIds.put(key, docRef);
		transactionLog.addDocumentElement(transaction, key);
	    XmlElement saveRecipient = createSaveRecipient(pd, docRef);
		if (saveRecipient != null) {
			XmlElement saveRecipientTransaction = xmlFactory.createTransaction();
			saveRecipientTransaction.addChild(saveRecipient);
			docsPackage.addChild(saveRecipientTransaction);
			transactionLog.addDocumentElement(saveRecipientTransaction, key);
		}
	}

	/**
	 * Same shape as insert_doc but tagged import_doc and without the delivery channel_req_id
	 * lookup; the optional comment comes from attribute CC.
	 */
	private XmlElement createImportDoc(PersistentDocument pd) throws IOException {
		XmlElement doc = new XmlElement("import_doc");
		doc.setAttribute("type", pd.getType());
		if (pd.getAttribule("CC") != null)
			doc.setAttribute("comment", pd.getAttribule("CC"));
		
		doc.setText(serializeContent(pd.getDefaultCont()));
		
		Handler.writeLog("Импорт " + doc);

		return doc;		

	}

	/**
	 * Emits insert or import, optional save_rcpt, then one sign_doc transaction per stored
	 * signature, all referring to the new document through docRef and logged under key.
	 */
	private void writeInsertSign(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd, Long key, boolean isImport) throws DocSyncException, SinkerException, IOException {
		if (processedIds.contains(key)) return;
		Handler.writeLog("[ClientRequ] : "+(isImport ? "import.sign" : "insert.sign"));

		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(isImport ? createImportDoc(pd) : createInsertDoc(pd));
		docsPackage.addChild(transaction);
		String docRef = transaction.getAttribute("id");
		channelRequestIds.put(key, docRef);
		transactionLog.addDocumentElement(transaction, key);
	    XmlElement saveRecipient = createSaveRecipient(pd, docRef);
		if (saveRecipient != null) {
			XmlElement saveRecipientTransaction = xmlFactory.createTransaction();
			saveRecipientTransaction.addChild(saveRecipient);
			docsPackage.addChild(saveRecipientTransaction);
			transactionLog.addDocumentElement(saveRecipientTransaction, key);
		}
		Enumeration e = buildSignDocs(pd, docRef, key);
		while (e.hasMoreElements()) {
			XmlElement signDoc = (XmlElement)e.nextElement();
			XmlElement signDocTransaction = xmlFactory.createTransaction();
			signDocTransaction.addChild(signDoc);
			docsPackage.addChild(signDocTransaction);
			transactionLog.addDocumentElement(signDocTransaction, key);
		}
	}

	/**
	 * Emits insert or import, optional save_rcpt, then a change_doc_state that refers to the new
	 * document by docRef. Unlike writeInsert it does not consult processedIds.
	 */
	private void writeInsertChangeStatus(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd, Long key, boolean isImport) throws DocSyncException, IOException {
		Handler.writeLog("[ClientRequ] : "+(isImport ? "import.change_status" : "insert.change_status"));

		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(isImport ? createImportDoc(pd) : createInsertDoc(pd));
		docsPackage.addChild(transaction);
		String docRef = transaction.getAttribute("id");
		channelRequestIds.put(key, docRef);
		transactionLog.addDocumentElement(transaction, key);
	    XmlElement saveRecipient = createSaveRecipient(pd, docRef);
		if (saveRecipient != null) {
			XmlElement saveRecipientTransaction = xmlFactory.createTransaction();
			saveRecipientTransaction.addChild(saveRecipient);
			docsPackage.addChild(saveRecipientTransaction);
			transactionLog.addDocumentElement(saveRecipientTransaction, key);
		}
		XmlElement changeStatusTransaction = xmlFactory.createTransaction();
		changeStatusTransaction.addChild(createChangeDocState(pd, docRef, key));
		docsPackage.addChild(changeStatusTransaction);
		transactionLog.addDocumentElement(changeStatusTransaction, key);
	}

	/**
	 * Existing documents are addressed by external id, so save_rcpt gets a null ref and uses
	 * doc_id. Both entries are logged with addElement, without a document id.
	 */
	private void writeUpdate(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd) throws IOException {
		Handler.writeLog("[ClientRequ] : update");

		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(createUpdateDoc(pd));
		docsPackage.addChild(transaction);
		transactionLog.addElement(transaction);
		XmlElement saveRecipient = createSaveRecipient(pd, null);
		if (saveRecipient != null) {
			XmlElement saveRecipientTransaction = xmlFactory.createTransaction();
			saveRecipientTransaction.addChild(saveRecipient);
			docsPackage.addChild(saveRecipientTransaction);
			transactionLog.addElement(saveRecipientTransaction);
		}
	}

	/**
	 * update_doc, optional save_rcpt and sign docs all address the document by external id; every
	 * entry is logged under key.
	 */
	private void writeUpdateSign(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd, Long key) throws DocSyncException, SinkerException, IOException {
		Handler.writeLog("[ClientRequ] : update.sign");

		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(createUpdateDoc(pd));
		docsPackage.addChild(transaction);
		transactionLog.addDocumentElement(transaction, key);
		XmlElement saveRecipient = createSaveRecipient(pd, null);
		if (saveRecipient != null) {
			XmlElement saveRecipientTransaction = xmlFactory.createTransaction();
			saveRecipientTransaction.addChild(saveRecipient);
			docsPackage.addChild(saveRecipientTransaction);
			transactionLog.addDocumentElement(saveRecipientTransaction, key);
		}
		Enumeration e = buildSignDocs(pd, null, key);
		while (e.hasMoreElements()) {
			XmlElement signDoc = (XmlElement)e.nextElement();
			XmlElement signDocTransaction = xmlFactory.createTransaction();
			signDocTransaction.addChild(signDoc);
			docsPackage.addChild(signDocTransaction);
			transactionLog.addDocumentElement(signDocTransaction, key);
		}
	}

	/**
	 * The update and save_rcpt are logged under key, the change_doc_state only with addElement.
	 */
	private void writeUpdateChangeStatus(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd, Long key) throws DocSyncException, IOException {
		Handler.writeLog("[ClientRequ] : update.change_status");

		XmlElement updateTransaction = xmlFactory.createTransaction();
		updateTransaction.addChild(createUpdateDoc(pd));
		docsPackage.addChild(updateTransaction);
		transactionLog.addDocumentElement(updateTransaction, key);
		XmlElement saveRecipient = createSaveRecipient(pd, null);
		if (saveRecipient != null) {
			XmlElement saveRecipientTransaction = xmlFactory.createTransaction();
			saveRecipientTransaction.addChild(saveRecipient);
			docsPackage.addChild(saveRecipientTransaction);
			transactionLog.addDocumentElement(saveRecipientTransaction, key);
		}
		XmlElement changeStatusTransaction = xmlFactory.createTransaction();
		changeStatusTransaction.addChild(createChangeDocState(pd, null, key));
		docsPackage.addChild(changeStatusTransaction);
		transactionLog.addElement(changeStatusTransaction);
	}

	/**
	 * One transaction per stored signature; nothing is written when the document has no
	 * DocumentSign records.
	 */
	private void writeSign(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd, Long key) throws DocSyncException, SinkerException, IOException {
		Handler.writeLog("[ClientRequ] : sign");

		Enumeration e = buildSignDocs(pd, null, key);
		while (e.hasMoreElements()) {
			XmlElement signDoc = (XmlElement)e.nextElement();
			XmlElement signDocTransaction = xmlFactory.createTransaction();
			signDocTransaction.addChild(signDoc);
			docsPackage.addChild(signDocTransaction);
			transactionLog.addDocumentElement(signDocTransaction, key);
		}
	}
	
	/**
	 * Addressed by external id; signatures and links are not touched here.
	 */
	private void writeDelete(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd) {
		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(createDeleteDoc(pd));
		docsPackage.addChild(transaction);
		transactionLog.addElement(transaction);
	}
	
	private void writeRead(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd) {
		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(createReadedFlag(pd));
		docsPackage.addChild(transaction);
		transactionLog.addElement(transaction);
	}
	
	/**
	 * State change addressed by external id, carrying the signature attributes that
	 * createChangeDocState copies in.
	 */
	private void writeChangeStatus(XmlElement docsPackage, XmlFactory xmlFactory, PersistentDocument pd, Long key) throws DocSyncException {
		Handler.writeLog("[ClientRequ] : change_doc_state");

		XmlElement transaction = xmlFactory.createTransaction();
		transaction.addChild(createChangeDocState(pd, null, key));
		docsPackage.addChild(transaction);
		transactionLog.addElement(transaction);
	}

	private XmlElement createDeleteDoc(PersistentDocument pd) {
		XmlElement doc = new XmlElement("delete_doc");
		
		doc.setAttribute("type", pd.getType());
		doc.setAttribute("id", pd.getExternalID());
		
		Handler.writeLog("Удаление " + doc);

		return doc;
	}


	private XmlElement createReadedFlag(PersistentDocument pd) {
		XmlElement doc = new XmlElement("readed");
		
		doc.setAttribute("type", pd.getType());
		doc.setAttribute("id", pd.getExternalID());
		
		Handler.writeLog("Установка флага прочитанности " + doc);

		return doc;
	}

	private XmlElement createUpdateDoc(PersistentDocument pd) throws IOException {
		XmlElement doc = new XmlElement("update_doc");
		
		doc.setAttribute("type", pd.getType());
		doc.setAttribute("id", pd.getExternalID());
		if (pd.getAttribule("CC") != null)
			doc.setAttribute("comment", pd.getAttribule("CC"));
		
		doc.setText(serializeContent(pd.getDefaultCont()));
		
		Handler.writeLog("Обновление " + doc);

		return doc;
	}
	
	/**
	 * No id attribute is set; other elements reach the new document through its transaction id.
	 * The comment attribute comes from CC when present.
	 */
	private XmlElement createInsertDoc(PersistentDocument pd) throws IOException {
		XmlElement doc = new XmlElement("insert_doc");
		
		doc.setAttribute("type", pd.getType());
		if (pd.getAttribule("CC") != null)
			doc.setAttribute("comment", pd.getAttribule("CC"));
		
		doc.setText(serializeContent(pd.getDefaultCont()));
		
		if (pd.getType().startsWith("doc/delivery")) {
			// For types starting with doc/delivery, content value "1" is taken as an internal
			// document id; new Long throws NumberFormatException if it is missing or not numeric.
			// channel_req_id is set only if that document was already emitted by this instance.
			String requestId = pd.getDefaultCont().getValue("1");
			String dReqId = (String)channelRequestIds.get(new Long(requestId));
			if (dReqId != null) 
				doc.setAttribute("channel_req_id", dReqId);
		}

		Handler.writeLog("Вставка " + doc);

		return doc;
	}

	/**
	 * Builds one sign_doc per DocumentSign stored for docId, referring to the document by ref when
	 * refCounter is given and by external id otherwise. Each carries the stored signature and a
	 * delivery element signed with the local private key; no stored signatures yield an empty
	 * enumeration.
	 */
	private Enumeration buildSignDocs(PersistentDocument pd, String refCounter, Long docId) throws DocSyncException, SinkerException, IOException {
		ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[] {docId});
		ObjectSet result = database.query(query);

		Enumeration e = result.elements();
		Vector docs = new Vector();
		while (e.hasMoreElements()) {
			XmlElement signDoc = new XmlElement("sign_doc");
			signDoc.setAttribute("type", pd.getType());
			if (refCounter == null) {
				signDoc.setAttribute("id", pd.getExternalID());
			} else {
				signDoc.setAttribute("ref", refCounter);
			}
			
			DocumentSign ds = (DocumentSign)e.nextElement();
			
			XmlElement signature = new XmlElement("signature");
			signature.setAttribute("ts", ds.timestamp);
			signature.setAttribute("keyId", ds.keyId);
			signature.setText(Base64Encoder.encode(ds.sign));

			signDoc.addChild(signature);
			
			XmlElement delivery = new XmlElement("delivery");
			delivery.setAttribute("ts", timestamp);
			
			// Signed bytes are the encoded content, the signature's timestamp, the raw signature
			// and this run's timestamp, in that order; String.getBytes here uses the platform
			// default charset.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] docData = pd.getDocumentContent().getEncoded();
			Handler.writeLog(new String(docData));
			output.write(docData);
			output.write(ds.timestamp.getBytes());
			output.write(ds.sign);
			output.write(timestamp.getBytes());
			
			delivery.setText(Base64Encoder.encode(CryptoHelper.getPrivateKey().getSignEngine().sign(output.toByteArray())));
			
			signDoc.addChild(delivery);
			
			docs.addElement(signDoc);
		}
		return docs.elements();
	}

	/**
	 * Uses ref when refCounter is given, otherwise the external id as doc_id, and reports the
	 * document's current status as doc_state.
	 */
	private XmlElement createChangeDocState(PersistentDocument pd, String refCounter, Long docId) throws DocSyncException {
		XmlElement doc = new XmlElement("change_doc_state");

		if (refCounter == null) {
			doc.setAttribute("doc_id", pd.getExternalID());
		} else {
			doc.setAttribute("ref", refCounter);
		}
		doc.setAttribute("doc_type", pd.getType());
		int status = pd.getStatus();
		// Local status 9004 is sent as 1005; every other status passes unchanged.
		if (status == 9004)
			status = 1005; 
		doc.setAttribute("doc_state", Integer.toString(status));
		// The motive attribute is added only for a non-empty M attribute.
		String motive = pd.getAttribule("M");
		if (motive != null && motive.length() > 0)
			doc.setAttribute("motive", motive);
		
		// Signatures are stored by internal id. With several signatures the attributes are overwritten,
		// so the last one returned wins.
		ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[] {docId});
		ObjectSet result = database.query(query);

		Enumeration e = result.elements();
		while (e.hasMoreElements()) {
			DocumentSign ds = (DocumentSign)e.nextElement();
			doc.setAttribute("ts", ds.timestamp);
			doc.setAttribute("keyId", ds.keyId);
			doc.setAttribute("sign", Base64Encoder.encode(ds.sign));
		}
		Handler.writeLog("Изменение статуса " + doc);
		
		return doc;
	}

	/**
	 * Returns null unless attribute RCPT_CH is present and not "0"; callers then skip the
	 * save_rcpt transaction. The recipient is copied from attribute RCPT.
	 */
	private XmlElement createSaveRecipient(PersistentDocument pd, String refCounter) {
		String rcptChangedStr = pd.getAttribule("RCPT_CH");

		if (rcptChangedStr == null || rcptChangedStr.equals("0")) {
			return null;
		}
		
		XmlElement doc = new XmlElement("save_rcpt");
		doc.setAttribute("doc_type", pd.getType());
		doc.setAttribute("recipient", pd.getAttribule("RCPT"));
		if (refCounter == null) {
			doc.setAttribute("doc_id", pd.getExternalID());
		} else {
			doc.setAttribute("ref", refCounter);
		}
		return doc;
	}
	
	/**
	 * Collects link elements for link records whose replication status equals status, keyed by the
	 * link record's id. Links touching any document bundled by addReplicationTransactions are
	 * skipped.
	 */
	private Hashtable collectByStatus(String status) throws DocSyncException, SinkerException {

		Hashtable result = new Hashtable();
		
		ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "status=={0}");
		ObjectSet repStatusSet = database.query(query.setParameter(0, status));
		int linkClassId = database.getClassId(DocLinks.class.getName());

		Enumeration e = repStatusSet.elements();
		while(e.hasMoreElements()) {
			ReplicationStatus rs = (ReplicationStatus)e.nextElement();
			if (linkClassId != database.getObjectClassId(rs.doc_id)) continue;
			
			DocLinks link = (DocLinks)database.getObject(rs.doc_id);
			
			if (processedIds.contains(new Long(link.targetId)) || processedIds.contains(new Long(link.linkedId))) continue;
			
			// A non-null value means the linked document was emitted in this run and can be
			// referenced by its transaction id.
			String linkedIdS = (String)channelRequestIds.get(new Long(link.linkedId));
			

			// Otherwise the link's linkedId field is overwritten with the external id parsed as a
			// number, and toXML gets null for that ref; Long.parseLong throws if the external id
			// is not numeric.
			if (linkedIdS == null) {
				String linkedId = getExternalId(new Long(link.linkedId));
				link.linkedId = Long.parseLong(linkedId);
			}
			
			String targetIdS = (String)channelRequestIds.get(new Long(link.targetId));
			
			// Same substitution for the target side, so a link between two documents not emitted
			// in this run carries both external ids and two null refs.
			if (targetIdS == null) {
				String targetId = getExternalId(new Long(link.targetId));
				link.targetId = Long.parseLong(targetId);
			}
			
			XmlElement linkDoc = link.toXML(targetIdS, linkedIdS);
			
			result.put(rs.doc_id, linkDoc);
		}
		
		return result;
	}
	
	/**
	 * Uses the first IdMapClass row for the internal id; no row throws SinkerException with code
	 * 4.
	 */
	private String getExternalId(Long internalId) throws DocSyncException, SinkerException {
		ObjectQuery query = new ObjectQuery(IdMapClass.class, "InternalId=={0}", new Object[] {internalId});
		ObjectSet result = database.query(query);
		if (result.getObjectCount() == 0) throw new SinkerException(4, Messages.formatValue("NoExternalDocId", internalId.toString()));
		return ((IdMapClass)result.getObject(0)).ExternalId;
	}

	/**
	 * Round-trips the content through Cp1251 bytes to obtain it as text; closing a
	 * ByteArrayOutputStream has no effect.
	 */
	private String serializeContent(DefaultContent content) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		content.writeTo(output, "Cp1251");
		output.close();
		return output.toString("Cp1251"); 
	}

	/**
	 * The sender id comes from the local key pair. When key login applies to the client mapped
	 * from it, unallowed accounts and client info are loaded for that sender; otherwise client
	 * info is loaded with a null sender and unallowedAccounts keeps its previous contents.
	 */
	private void initClientInfo()throws DocSyncException, SinkerException {
		String senderId =CryptoHelper.getPrivateKey().getStringKeypairId();
		if (Handler.useKeyLogin(Handler.getClientIdByKey(senderId))) {
			unallowedAccounts = Handler.getUnallowedAccounts(senderId, database);
			clientInfo = Handler.loadClientInfo(database, senderId);
		} else
			clientInfo = Handler.loadClientInfo(database, null);
	}

	/**
	 * Either the w or the x permission on the type grants access; any other permission does not.
	 */
	private boolean hasAccess(String type) {
		return (clientInfo.hasPermission(type, "w") || clientInfo.hasPermission(type, "x"));
	}
}
