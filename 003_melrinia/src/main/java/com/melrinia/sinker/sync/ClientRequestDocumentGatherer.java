/*
 * Gathers the client's locally changed documents from the database and turns them into XML
 * requests for the sync server, registering each request with the ClientRequestCache.
 * addTransactions runs first. It calls initClient, which loads the permissions that isAllowed
 * reads, and it wraps each new, imported or read document, together with its linked documents and
 * signatures, into one transaction element. prepareDocPackage then walks every replication status,
 * filters by account and permission, and lets dispatchStatus turn each status into insert, update,
 * sign, status, read or delete requests, after which pending link deletions and additions are
 * appended. Both passes share processedIds and transactionIds, so a document already sent in a
 * transaction is skipped later or referred to by its request id.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.SessionFactory;
import com.melrinia.util.AttachmentStore;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentType;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.harver.core.AccountRegistry;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClientRequestDocumentGatherer
{
	/**
	 * Receives progress reports: prepareDocPackage sends one info record before gathering and one
	 * update record with the counts at the end.
	 */
	private ResultHandler connection;
	/**
	 * Delivery timestamp written into every delivery element and appended last to the bytes the
	 * delivery signature covers.
	 */
	private String timestamp;
	/**
	 * Every built request is registered here, mostly under the internal id it came from;
	 * addTransactions also passes each finished transaction element through putElement.
	 */
	private ClientRequestCache sender;
	/**
	 * When null, both public methods return at once: addTransactions adds nothing and
	 * prepareDocPackage returns an empty doc element.
	 */
	private DatabaseConnection dataStore;
	/**
	 * Internal ids of documents already sent inside a transaction by addTransactions. The insert
	 * and import handlers, read.sign and collectByStatus consult it so the same document is not
	 * sent twice.
	 */
	private Vector processedIds;
	/**
	 * Set only by setAttachments; buildAttachments registers each attachment id and size here and
	 * buildSignElements takes its packet id, so it must be set before any document with an "A"
	 * attribute is built.
	 */
	private DocumentDataWriter attachments;
	/**
	 * Keys are an account, its currency and its BIC joined into one string; a value of "0" or "-1"
	 * denies. Filled only by initClient on key login, otherwise it stays the empty table made in
	 * the constructor.
	 */
	private Hashtable unallowedAccounts;
	/**
	 * Maps a document's internal id to the id attribute of the request that inserted it, so later
	 * requests can point at that insert through a ref attribute instead of an external id;
	 * findInternalId reads it in reverse.
	 */
	private Hashtable transactionIds;
	/**
	 * Null until initClient runs; isAllowed dereferences it, and only addTransactions calls
	 * initClient, so addTransactions must run before prepareDocPackage.
	 */
	private AccountRegistry clientInfo;

	/**
	 * Only stores the collaborators; the attachments writer stays unset until setAttachments and
	 * clientInfo until addTransactions.
	 */
	public ClientRequestDocumentGatherer(ResultHandler connection, String timestamp, ClientRequestCache sender,
										 DatabaseConnection dataStore)
	{
		clientInfo = null;
		unallowedAccounts = new Hashtable();
		processedIds = new Vector();
		transactionIds = new Hashtable();
		this.connection = connection;
		this.timestamp = timestamp;
		this.dataStore = dataStore;
		this.sender = sender;
	}

	/**
	 * Builds one transaction per eligible document whose status is insert, read, import or one of
	 * their .sign forms, and adds it to transactions. A document qualifies when other documents
	 * link to it as their target, or when its type is a delivery or channel-settings type; its
	 * linked documents go into the same transaction.
	 */
	public void addTransactions(RequestFactory reqFactory, XmlElement transactions) throws DocSyncException, SinkerException
	{
		if (dataStore == null)
			return;
		// Loads the permissions and denied accounts that every later isAllowed call and
		// prepareDocPackage depend on.
		initClient();
		int pciId = dataStore.getSchemaId(PersistentDocument.class.getName());
		SortableObjectSet repStatusSet = dataStore.query(new ObjectQuery(ReplicationStatus.class, "status=={0} || status=={1} || status=={2} || status=={3} || status=={4} || status=={5}", new Object[] {
			"insert", "insert.sign", "read", "import", "import.sign", "read.sign"
		}));
		for (int i = 0; i < repStatusSet.size(); i++)
		{
			ReplicationStatus rs = (ReplicationStatus) repStatusSet.getObject(i);
			// Status rows can also belong to link objects; only ids whose schema is
			// PersistentDocument are treated as documents here.
			if (pciId != dataStore.extractSchemaId(rs.doc_id))
				continue;
			// Remembered so a failure part-way through can trim processedIds back to what it held
			// before this document.
			int processedMark = processedIds.size();
			try
			{
				SortableObjectSet linksSet = dataStore.query(new ObjectQuery(DocLinks.class, "targetId=={0}", new Object[] {
					rs.doc_id
				}));
				PersistentDocument pd = (PersistentDocument) dataStore.load(rs.doc_id);
				String dt = pd.getType();
				// Example: a document with no incoming links is skipped unless its type starts
				// with doc/delivery_ or equals doc/channels_settings.
				if (linksSet.size() <= 0 && !dt.startsWith("doc/delivery_") && !dt.equals("doc/channels_settings"))
					continue;
				if (!isAllowed(dt))
					continue;
				Handler.writeLog("[ClientRequestDocumentGatherer] : Create transaction");
				XmlElement req = reqFactory.createRequest();
				// Only the plain import status sends import_doc; every other status here,
				// including import.sign, sends insert_doc.
				if (rs.status.equals("import"))
					req.addChild(buildImportDoc(pd));
				else
					req.addChild(buildInsertDoc(pd));
				XmlElement transaction = new XmlElement("transaction");
				transaction.addChild(req);
				// The transaction id is the row's position in the status query result, not a
				// request id.
				transaction.setAttribute("id", String.valueOf(i));
				sender.addRequest(req, rs.doc_id);
				// The id the factory assigned to this request; the signatures and links of the
				// transaction refer to the document through it.
				String linkedTransactionId = req.getAttribute("id");
				// Recorded so later requests in this run, such as a delivery document's
				// channel_req_id or a status change, can refer to this insert by its request id.
				transactionIds.put(rs.doc_id, linkedTransactionId);
				if (rs.status.equals("insert.sign") || rs.status.equals("import.sign") || rs.status.equals("read.sign"))
				{
					// Each signature becomes its own request in the transaction. The loop's update
					// clause registers each one with the sender after the body has replaced req,
					// so the document's own request, already registered above, is not registered
					// again.
					for (Enumeration en = buildSignElements(pd, linkedTransactionId, rs.doc_id); en.hasMoreElements(); sender
						.addRequest(req, rs.doc_id))
					{
						req = reqFactory.createRequest();
						req.addChild((XmlElement) en.nextElement());
						transaction.addChild(req);
					}

				}
				// Added only once the document and its own signatures are built; from here on the
				// insert and import handlers of prepareDocPackage skip it.
				processedIds.addElement(rs.doc_id);
				Hashtable sign_docs = new Hashtable();
				Hashtable link_sign_docs = new Hashtable();
				// For each link, the linked document's insert request comes first and the link
				// request after it, so the link can name both ends by request id.
				for (int j = 0; j < linksSet.size(); j++)
				{
					DocLinks dl = (DocLinks) linksSet.getObject(j);
					PersistentDocument linkedDoc = (PersistentDocument) dataStore
						.load(new Long(dl.linkedId));
					// A linked document of a disallowed type is skipped; the remaining links of
					// this target are still considered.
					if (!isAllowed(linkedDoc.getType()))
					{
						continue;
					}
					Handler.writeLog(dl.toString());
					// A linked document with a status below 9000 is left out, and so is its link
					// request.
					if (linkedDoc.getStatus() < 9000)
						continue;
					req = reqFactory.createRequest();
					req.addChild(buildInsertDoc(linkedDoc));
					transaction.addChild(req);
					sender.addRequest(req, new Long(dl.linkedId));
					// Marked as processed so collectByStatus and the insert handlers do not send
					// it again.
					processedIds.addElement(new Long(dl.linkedId));
					String internalTransactionId = req.getAttribute("id");
					// Only a linked document with status 9001 gets its signatures, and they are
					// held back until every link request is in place.
					if (linkedDoc.getStatus() == 9001)
					{
						for (Enumeration en = buildSignElements(linkedDoc, internalTransactionId,
							new Long(dl.linkedId)); en.hasMoreElements();)
						{
							XmlElement sign_req = reqFactory.createRequest();
							sign_req.addChild((XmlElement) en.nextElement());
							String sign_req_id = sign_req.getAttribute("id");
							link_sign_docs.put(sign_req_id, new Long(dl.linkedId));
							// Both tables are keyed by the sign request id: sign_docs holds the
							// request and link_sign_docs the linked document id it is registered
							// under.
							sign_docs.put(sign_req_id, sign_req);
						}

					}
					// The first argument is the target's request id and the second the linked
					// document's, the same order collectByStatus uses.
					XmlElement linkreq = dl.toXML(linkedTransactionId, internalTransactionId);
					req = reqFactory.createRequest();
					req.addChild(linkreq);
					transaction.addChild(req);
					// The link request is registered under the link object's own key rather than a
					// document id.
					sender.addRequest(req, linksSet.getKey(j));
				}

				// signatures of linked documents go after all the link requests
				for (Enumeration ids = link_sign_docs.keys(); ids.hasMoreElements();)
				{
					String sign_id = (String) ids.nextElement();
					transaction.addChild((XmlElement) sign_docs.get(sign_id));
					sender.addRequest((XmlElement) sign_docs.get(sign_id),
						(Long) link_sign_docs.get(sign_id));
				}

				Handler.writeLog("[ClientRequestDocumentGatherer] : add transaction " + transaction.toString());
				// The finished transaction goes both to the sender and to the caller's
				// transactions element.
				sender.putElement(transaction);
				transactions.addChild(transaction);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Removes this document's and its linked documents' processedIds entries and its
				// transactionIds entry, so prepareDocPackage treats them as not yet sent.
				processedIds.setSize(processedMark);
				transactionIds.remove(rs.doc_id);
				// Logs an error with the document's internal id; the loop then carries on with the
				// next status row.
				Handler.writeLog((new StringBuilder())
					.append("Ошибка при подготовке запроса на совершение транзакции для документа  (внешний ID документа: ")
					.append(rs.doc_id).append(")").toString(), e);
			}
		}

	}

	/**
	 * Builds the doc package: each status row of a permitted document becomes one or more requests
	 * through dispatchStatus, then pending link deletions and additions are appended. It reads the
	 * processedIds and transactionIds left by addTransactions.
	 */
	public XmlElement prepareDocPackage(RequestFactory reqFactory) throws DocSyncException,
		SinkerException
	{
		XmlElement docPktIn = new XmlElement("doc");
		Handler.writeLog("[ClientRequestDocumentGatherer] : DATABASE = " + dataStore);
		if (dataStore == null)
			return docPktIn;
		connection.onResult(ActionRecord.createInfo("REQUDocs",
			Messages.getMessage("PrepareDocPkg")));
		// No filter: every status row is read, including those of link objects, which the schema
		// check below drops.
		SortableObjectSet repStatusSet = dataStore.query(new ObjectQuery(ReplicationStatus.class, null));
		Handler.writeLog("Получен список документов для синхронизации");
		int pciId = dataStore.getSchemaId(PersistentDocument.class.getName());
		Handler.writeLog((new StringBuilder())
			.append("[ClientRequestDocumentGatherer] : repStatusSet.size() = ")
			.append(repStatusSet.size()).toString());
		DocumentBuckets buckets = new DocumentBuckets();
		for (int i = 0; i < repStatusSet.size(); i++)
		{
			ReplicationStatus rs = (ReplicationStatus) repStatusSet.getObject(i);
			if (pciId != dataStore.extractSchemaId(rs.doc_id))
				continue;
			PersistentDocument pd = (PersistentDocument) dataStore.load(rs.doc_id);
			// Documents tied to an account marked "0" or "-1" in unallowedAccounts are skipped.
			// The key is the account number joined with its currency and BIC, as Handler keys it.
			if (unallowedAccounts.size() > 0)
			{
				DocumentType docType = new DocumentType(Handler.getDocMeta(pd.getType()));
				// The account check applies only to types that define accounts, currencies and
				// BICs; other types pass it. The three arrays are read by the same index, so
				// currencies and bics must be at least as long as accounts. Example: a key with no
				// entry gives null and does not deny, while one key mapped to "-1" denies the
				// whole document.
				if (docType.hasCheckAccounts() && docType.hasCheckCurrencies() && docType.hasCheckBics())
				{
					DocumentData docData = pd.getDocumentContent();
					String[] accounts = docType.formatCheckAccounts(docData);
					String[] currencies = docType.formatCheckCurrencies(docData);
					String[] bics = docType.formatCheckBics(docData);
					boolean denied = false;
					for (int j = 0; j < accounts.length; j++)
					{
						String allowed = (String) unallowedAccounts.get(accounts[j] + currencies[j] + bics[j]);
						denied |= "0".equals(allowed) || "-1".equals(allowed);
					}
					if (denied)
						continue;
				}
			}
			if (!isAllowed(pd.getType()))
				continue;
			SortableObjectSet links = dataStore.query(new ObjectQuery(DocLinks.class, "linkedId=={0}", new Object[] {
				rs.doc_id
			}));
			// A document on the linked end of a link is kept only if the type of the first link's
			// target is also permitted; other links to it are not checked.
			if (links.size() > 0)
			{
				DocLinks link = (DocLinks) links.getObject(0);
				PersistentDocument parent = (PersistentDocument) dataStore
					.load(new Long(link.targetId));
				if (!isAllowed(parent.getType()))
					continue;
			}
			DocumentStatus ds = new DocumentStatus();
			ds.setStatus(rs);
			ds.setDocument(pd);
			buckets.add(ds);
		}

		// Dispatching below follows the order in which flatten returns the collected documents.
		Vector docsBylvl = buckets.flatten();
		OperationCounters opc = new OperationCounters(this);
		for (int i = 0; i < docsBylvl.size(); i++)
		{
			DocumentStatus ds = (DocumentStatus) docsBylvl.elementAt(i);
			// A failure for one document is logged and the rest are still dispatched; requests
			// added to the package before the failure stay in it.
			try
			{
				dispatchStatus(ds, docPktIn, reqFactory, opc);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Handler.writeLog((new StringBuilder())
					.append("Ошибка при подготовке запроса на совершение действия над документом (внешний ID документа: ")
					.append(ds.getStatus().doc_id).append(")").toString(), e);
			}
		}

		// Link deletions are appended before link additions.
		String q[] = {
			"delete", "add"
		};
		for (int i = 0; i < q.length; i++)
		{
			// Each entry maps a link's status id to its ready link element. collectByStatus throws
			// SinkerException when an end has no external mapping, and that is not caught here, so
			// it ends prepareDocPackage.
			Hashtable del_lc_ref = collectByStatus(q[i]);
			for (Enumeration en = del_lc_ref.keys(); en.hasMoreElements();)
			{
				XmlElement req = reqFactory.createRequest();
				Long lcId = (Long) en.nextElement();
				req.addChild((XmlElement) del_lc_ref.get(lcId));
				sender.addRequest(req, lcId);
				docPktIn.addChild(req);
			}

		}

		// The message arguments and the result key come from the counts dispatchStatus gathered.
		String msg = Messages.getMessage("SyncStateInfo_1", opc.toArgs());
		connection.onResult(ActionRecord.createUpdate("REQUDocs", "OK", opc.toKey(), msg));
		Handler.writeLog(opc.describe());
		return docPktIn;
	}

	/**
	 * Turns one replication status into requests and counts each action for the summary. A
	 * compound status emits its requests in the order its parts are named, for example
	 * update.sign.delete sends the update, then the signatures, then the delete. An unknown status
	 * throws SinkerException with code 4, which the caller logs before continuing.
	 */
	private void dispatchStatus(DocumentStatus ds, XmlElement pkg, RequestFactory reqFactory, OperationCounters opc)
		throws DocSyncException, SinkerException, IOException
	{
		PersistentDocument pd = ds.getDocument();
		ReplicationStatus rs = ds.getStatus();
		Handler.writeLog((new StringBuilder())
			.append("[ClientRequestDocumentGather] : pd.getStatus() --> ").append(pd.getStatus())
			.toString());
		Handler.writeLog((new StringBuilder())
			.append("[ClientRequestDocumentGather] : rs.status --> ").append(rs.status).toString());
		// Counters follow the status, not the requests actually built: an insert or import already
		// sent in a transaction is skipped by its handler but still counted.
		if (rs.status.equals("insert"))
		{
			insertDocument(pkg, reqFactory, pd, rs.doc_id, false);
			opc.insertCount++;
		}
		else if (rs.status.equals("insert.sign"))
		{
			insertSignedDocument(pkg, reqFactory, pd, rs.doc_id, false);
			opc.insertCount++;
			opc.signCount++;
		}
		else if (rs.status.equals("insert.change_status"))
		{
			insertChangeStatus(pkg, reqFactory, pd, rs.doc_id, false);
			opc.insertCount++;
			opc.statusCount++;
		}
		else if (rs.status.equals("update"))
		{
			updateDocument(pkg, reqFactory, pd);
			opc.updateCount++;
		}
		else if (rs.status.equals("update.sign"))
		{
			updateSignedDocument(pkg, reqFactory, pd, rs.doc_id);
			opc.updateCount++;
			opc.signCount++;
		}
		else if (rs.status.equals("update.change_status"))
		{
			updateChangeStatus(pkg, reqFactory, pd, rs.doc_id);
			opc.updateCount++;
			opc.statusCount++;
		}
		else if (rs.status.equals("change_status"))
		{
			changeDocState(pkg, reqFactory, pd);
			opc.statusCount++;
		}
		else if (rs.status.equals("sign"))
		{
			signDocument(pkg, reqFactory, pd, rs.doc_id);
			opc.signCount++;
		}
		else if (rs.status.equals("update.sign.delete"))
		{
			updateSignedDocument(pkg, reqFactory, pd, rs.doc_id);
			deleteDocument(pkg, reqFactory, pd);
			opc.updateCount++;
			opc.signCount++;
			opc.deleteCount++;
		}
		else if (rs.status.equals("delete"))
		{
			deleteDocument(pkg, reqFactory, pd);
			opc.deleteCount++;
		}
		else if (rs.status.equals("sign.change_status"))
		{
			// sign.change_status sends only the status change, whose element carries the signature
			// attributes itself.
			changeDocState(pkg, reqFactory, pd);
			opc.statusCount++;
		}
		else if (rs.status.equals("read"))
			markRead(pkg, reqFactory, pd);
		else if (rs.status.equals("read.change_status") || rs.status.equals("read.sign.change_status"))
		{
			// Both read.change_status and read.sign.change_status send the read flag and then the
			// status change; neither sends sign_doc requests.
			markRead(pkg, reqFactory, pd);
			changeDocState(pkg, reqFactory, pd);
			opc.statusCount++;
		}
		else if (rs.status.equals("read.sign"))
		{
			markRead(pkg, reqFactory, pd);
			// A document already sent by addTransactions had its signatures built there, so only
			// the read flag goes out here.
			if (!processedIds.contains(rs.doc_id))
			{
				signDocument(pkg, reqFactory, pd, rs.doc_id);
				opc.signCount++;
			}
		}
		else if (rs.status.equals("import"))
		{
			insertDocument(pkg, reqFactory, pd, rs.doc_id, true);
			opc.insertCount++;
		}
		else if (rs.status.equals("import.sign"))
		{
			insertSignedDocument(pkg, reqFactory, pd, rs.doc_id, true);
			opc.insertCount++;
			opc.signCount++;
		}
		else if (rs.status.equals("import.change_status"))
		{
			insertChangeStatus(pkg, reqFactory, pd, rs.doc_id, true);
			opc.insertCount++;
			opc.statusCount++;
		}
		else
		{
			Handler.writeLog("Unknown replication status: " + rs.status);
			throw new SinkerException(4, "Unknown replication status: " + rs.status);
		}
	}

	/**
	 * Sends insert_doc, or import_doc when imprt is true, for a document not already sent in a
	 * transaction, and records its request id in transactionIds. A recipient request, when the
	 * document has one, follows and refers to the insert by that id.
	 */
	private void insertDocument(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd, Long doc_id, boolean imprt) throws DocSyncException, IOException
	{
		if (processedIds.contains(doc_id))
			return;
		Handler.writeLog((new StringBuilder()).append("[ClientRequ] : ")
			.append(imprt ? "import" : "insert").toString());
		XmlElement req = reqFactory.createRequest();
		req.addChild(imprt ? buildImportDoc(pd) : buildInsertDoc(pd));
		pkg.addChild(req);
		String tid = req.getAttribute("id");
		// Recorded before the recipient request is built so that it, and any later status change
		// or delivery document, can refer to this insert through ref.
		transactionIds.put(doc_id, tid);
		sender.addRequest(req, doc_id);
		XmlElement recpt = buildRecipientSave(pd, tid);
		if (recpt != null)
		{
			req = reqFactory.createRequest();
			req.addChild(recpt);
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}
	}

	/**
	 * Unlike insert_doc, the content is set directly as the element's text and no attachments
	 * element is added.
	 */
	private XmlElement buildImportDoc(PersistentDocument pd) throws IOException
	{
		XmlElement insert_doc = new XmlElement("import_doc");
		insert_doc.setAttribute("type", pd.getType());
		if (pd.getAttribule("CC") != null)
			insert_doc.setAttribute("comment", pd.getAttribule("CC"));
		insert_doc.setContent(contentToString(pd.getDefaultCont()));
		Handler.writeLog("Импорт " + insert_doc);
		return insert_doc;
	}

	/**
	 * Same as insertDocument, followed by one sign request per stored signature, each pointing at
	 * the insert through ref.
	 */
	private void insertSignedDocument(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd, Long doc_id, boolean imprt) throws DocSyncException, SinkerException,
		IOException
	{
		if (processedIds.contains(doc_id))
			return;
		Handler.writeLog((new StringBuilder()).append("[ClientRequ] : ")
			.append(imprt ? "import.sign" : "insert.sign").toString());
		XmlElement req = reqFactory.createRequest();
		req.addChild(imprt ? buildImportDoc(pd) : buildInsertDoc(pd));
		pkg.addChild(req);
		String tid = req.getAttribute("id");
		transactionIds.put(doc_id, tid);
		sender.addRequest(req, doc_id);
		XmlElement recpt = buildRecipientSave(pd, tid);
		if (recpt != null)
		{
			req = reqFactory.createRequest();
			req.addChild(recpt);
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}
		for (Enumeration en = buildSignElements(pd, tid, doc_id); en.hasMoreElements();)
		{
			req = reqFactory.createRequest();
			req.addChild((XmlElement) en.nextElement());
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}

	}

	/**
	 * Like insertDocument, this skips a document already sent in a transaction.
	 */
	private void insertChangeStatus(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd, Long doc_id, boolean imprt) throws DocSyncException,
		IOException
	{
		if (processedIds.contains(doc_id))
			return;
		Handler.writeLog((new StringBuilder()).append("[ClientRequ] : ")
			.append(imprt ? "import.change_status" : "insert.change_status").toString());
		XmlElement req = reqFactory.createRequest();
		req.addChild(imprt ? buildImportDoc(pd) : buildInsertDoc(pd));
		pkg.addChild(req);
		String tid = req.getAttribute("id");
		transactionIds.put(doc_id, tid);
		sender.addRequest(req, doc_id);
		XmlElement recpt = buildRecipientSave(pd, tid);
		if (recpt != null)
		{
			req = reqFactory.createRequest();
			req.addChild(recpt);
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}
		req = reqFactory.createRequest();
		// Passing tid makes buildChangeStatus refer to the insert by ref and find the document's
		// signatures through transactionIds.
		req.addChild(buildChangeStatus(pd, tid));
		pkg.addChild(req);
		sender.addRequest(req, doc_id);
	}

	/**
	 * Updates address the document by external id, so no request id is recorded, and both requests
	 * are registered with the sender without a document id.
	 */
	private void updateDocument(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd) throws DocSyncException, IOException
	{
		Handler.writeLog("[ClientRequ] : update");
		XmlElement req = reqFactory.createRequest();
		req.addChild(buildUpdateDoc(pd));
		pkg.addChild(req);
		sender.addRequest(req);
		XmlElement recpt = buildRecipientSave(pd, null);
		if (recpt != null)
		{
			req = reqFactory.createRequest();
			req.addChild(recpt);
			pkg.addChild(req);
			sender.addRequest(req);
		}
	}

	/**
	 * Unlike updateDocument, each request is registered under doc_id; the signatures carry the
	 * external id because no transaction id is passed.
	 */
	private void updateSignedDocument(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd, Long doc_id) throws DocSyncException, SinkerException,
		IOException
	{
		Handler.writeLog("[ClientRequ] : update.sign");
		XmlElement req = reqFactory.createRequest();
		req.addChild(buildUpdateDoc(pd));
		pkg.addChild(req);
		sender.addRequest(req, doc_id);
		XmlElement recpt = buildRecipientSave(pd, null);
		if (recpt != null)
		{
			req = reqFactory.createRequest();
			req.addChild(recpt);
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}
		for (Enumeration en = buildSignElements(pd, null, doc_id); en.hasMoreElements();)
		{
			req = reqFactory.createRequest();
			req.addChild((XmlElement) en.nextElement());
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}

	}

	private void updateChangeStatus(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd, Long doc_id) throws DocSyncException, IOException
	{
		Handler.writeLog("[ClientRequ] : update.change_status");
		XmlElement req = reqFactory.createRequest();
		req.addChild(buildUpdateDoc(pd));
		pkg.addChild(req);
		sender.addRequest(req, doc_id);
		XmlElement recPt = buildRecipientSave(pd, null);
		if (recPt != null)
		{
			req = reqFactory.createRequest();
			req.addChild(recPt);
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}
		req = reqFactory.createRequest();
		req.addChild(buildChangeStatus(pd, null));
		pkg.addChild(req);
		// Only this status request is registered without the document id.
		sender.addRequest(req);
	}

	/**
	 * One sign request per stored signature, each addressing the document by external id.
	 */
	private void signDocument(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd, Long doc_id) throws DocSyncException, SinkerException,
		IOException
	{
		Handler.writeLog("[ClientRequ] : sign");
		for (Enumeration en = buildSignElements(pd, null, doc_id); en.hasMoreElements();)
		{
			XmlElement req = reqFactory.createRequest();
			req.addChild((XmlElement) en.nextElement());
			pkg.addChild(req);
			sender.addRequest(req, doc_id);
		}

	}

	private void deleteDocument(XmlElement pkg, RequestFactory reqFactory,
		PersistentDocument pd)
	{
		// Registered with the sender without a document id, as are the read and status requests
		// below.
		XmlElement req = reqFactory.createRequest();
		req.addChild(buildDeleteDoc(pd));
		pkg.addChild(req);
		sender.addRequest(req);
	}

	private void markRead(XmlElement pkg, RequestFactory reqFactory, PersistentDocument pd)
	{
		XmlElement req = reqFactory.createRequest();
		req.addChild(buildReadedDoc(pd));
		pkg.addChild(req);
		sender.addRequest(req);
	}

	private void changeDocState(XmlElement pkg, RequestFactory reqFactory, PersistentDocument pd)
		throws DocSyncException
	{
		Handler.writeLog("[ClientRequ] : change_doc_state");
		XmlElement req = reqFactory.createRequest();
		// With no transaction id the element addresses the document by external id and finds its
		// signatures through the id map.
		req.addChild(buildChangeStatus(pd, null));
		pkg.addChild(req);
		sender.addRequest(req);
	}

	private XmlElement buildDeleteDoc(PersistentDocument pd)
	{
		XmlElement child = new XmlElement("delete_doc");
		child.setAttribute("type", pd.getType());
		child.setAttribute("id", pd.getExternalID());
		Handler.writeLog("Удаление " + child);
		return child;
	}

	private XmlElement buildReadedDoc(PersistentDocument pd)
	{
		XmlElement child = new XmlElement("readed");
		child.setAttribute("type", pd.getType());
		child.setAttribute("id", pd.getExternalID());
		Handler.writeLog("Установка флага прочитанности " + child);
		return child;
	}

	/**
	 * Unlike buildInsertDoc it carries the external id and never sets channel_req_id.
	 */
	private XmlElement buildUpdateDoc(PersistentDocument pd) throws DocSyncException,
		IOException
	{
		XmlElement child = new XmlElement("update_doc");
		child.setAttribute("type", pd.getType());
		child.setAttribute("id", pd.getExternalID());
		if (pd.getAttribule("CC") != null)
			child.setAttribute("comment", pd.getAttribule("CC"));
		XmlElement content = new XmlElement("content");
		content.setContent(contentToString(pd.getDefaultCont()));
		child.addChild(content);
		child.addChild(buildAttachments(pd));
		Handler.writeLog("Обновление " + child);
		return child;
	}

	private XmlElement buildInsertDoc(PersistentDocument pd) throws DocSyncException,
		IOException
	{
		// An insert carries no id attribute; the document is described by type, optional comment,
		// content and attachments.
		XmlElement child = new XmlElement("insert_doc");
		child.setAttribute("type", pd.getType());
		if (pd.getAttribule("CC") != null)
			child.setAttribute("comment", pd.getAttribule("CC"));
		XmlElement content = new XmlElement("content");
		content.setContent(contentToString(pd.getDefaultCont()));
		child.addChild(content);
		child.addChild(buildAttachments(pd));
		// For types starting with doc/delivery, field "1" of the content is parsed as a Long and
		// looked up in transactionIds; channel_req_id is set only when that document got an insert
		// request earlier in this gatherer. A value that is not a number throws
		// NumberFormatException.
		if (pd.getType().startsWith("doc/delivery"))
		{
			String parentExtId = pd.getDefaultCont().getValue("1");
			String transaction_id = (String) transactionIds.get(new Long(parentExtId));
			if (transaction_id != null)
				child.setAttribute("channel_req_id", transaction_id);
		}
		Handler.writeLog("Вставка " + child);
		return child;
	}

	/**
	 * Builds one sign_doc element per DocumentSign row stored for doc_id and returns them as an
	 * enumeration, empty when there are none. Each element addresses the document by ref when
	 * transaction_id is given, otherwise by external id, and holds the stored client signature
	 * plus a delivery signature made with this client's private key.
	 */
	private Enumeration buildSignElements(PersistentDocument pd, String transaction_id, Long doc_id)
		throws DocSyncException, SinkerException, IOException
	{
		ObjectQuery sign_query = new ObjectQuery(DocumentSign.class, "docId=={0}",
			new Object[] {
				doc_id
			});
		Enumeration en = dataStore.query(sign_query).enumerate();
		Vector sign_doc_v = new Vector();
		while (en.hasMoreElements())
		{
			XmlElement sign_doc = new XmlElement("sign_doc");
			sign_doc.setAttribute("type", pd.getType());
			if (transaction_id == null)
				sign_doc.setAttribute("id", pd.getExternalID());
			else
				sign_doc.setAttribute("ref", transaction_id);
			DocumentSign ds = (DocumentSign) en.nextElement();
			XmlElement signature = new XmlElement("signature");
			signature.setAttribute("ts", ds.timestamp);
			signature.setAttribute("keyId", ds.keyId);
			// The flag is true only when the SBA attribute equals "true"; an absent attribute
			// gives false.
			signature.setAttribute("isSignedBinaryAttach", "true"
				.equals(pd.getAttribule("SBA")));
			signature.setContent(Base64Encoder.encode(ds.sign));
			sign_doc.addChild(signature);
			XmlElement delivery = new XmlElement("delivery");
			delivery.setAttribute("ts", timestamp);
			// the delivery signature covers the content, attachments, the client signature and both timestamps
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte content[] = pd.getDocumentContent().getEncoded();
			Handler.writeLog(new String(content));
			bos.write(content);
			String attachs = pd.getAttribule("A");
			// An empty or absent A attribute adds nothing between the content and the trailing
			// timestamps.
			if (attachs != null && attachs.length() > 0)
			{
				AttachmentStore writer = null;
				try
				{
					// Opened afresh for each signature and stopped in the finally block, so no
					// store stays open across iterations.
					writer = SessionFactory.getInstance().openAttachmentStore(
						attachments.getPacketId(), dataStore);
					ByteArrayInputStream bis = new ByteArrayInputStream(
						attachs.getBytes());
					// The attribute holds a run of records read one after another from the same
					// stream; a record with no keys ends the loop.
					for (DefaultContent cs = new DefaultContent(bis, null); cs.getNumKeys() > 0; cs =
						new DefaultContent(bis, null))
					{
						long id = Long.parseLong(cs.getFieldValue("ID")
							.toString());
						Attachment a = (Attachment) dataStore.load(id);
						// doc/attach attachments contribute their stored raw content; any other
						// type is decoded into its DocumentData and re-encoded without excluded
						// fields.
						if (a.getType().equals("doc/attach"))
							writer.writeContentTo(id, bos);
						else
						{
							DocumentData dd = DocumentTypes.getDocumentData(a
								.getType());
							dd.readFrom(new ByteArrayInputStream(a.getBytes()));
							bos.write(dd.encodeWithoutExcluded());
						}
					}

				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (writer != null)
						writer.stop();
				}
			}
			// Both timestamps are turned into bytes with the platform default charset, and any
			// change to the order of these writes changes the signed bytes.
			bos.write(ds.timestamp.getBytes());
			bos.write(ds.sign);
			bos.write(timestamp.getBytes());
			// The whole buffer is signed at once, so the signature covers the exact byte sequence
			// built above.
			byte deliverySign[] = CryptoHelper.getPrivateKey().getSignEngine().sign(bos.toByteArray());
			delivery.setContent(Base64Encoder.encode(deliverySign));
			sign_doc.addChild(delivery);
			sign_doc_v.addElement(sign_doc);
		}

		return sign_doc_v.elements();
	}

	private XmlElement buildChangeStatus(PersistentDocument pd, String transaction_id)
		throws DocSyncException
	{
		// The state and optional motive come from the document, the signature attributes from
		// DocumentSign rows found through findInternalId.
		XmlElement change_doc_state = new XmlElement("change_doc_state");
		if (transaction_id == null)
			change_doc_state.setAttribute("doc_id", pd.getExternalID());
		else
			change_doc_state.setAttribute("ref", transaction_id);
		change_doc_state.setAttribute("doc_type", pd.getType());
		int st = pd.getStatus();
		// status 9004 is sent to the server as 1005
		if (st == 9004)
			st = 1005;
		change_doc_state.setAttribute("doc_state", Integer.toString(st));
		String motive = pd.getAttribule("M");
		if (motive != null && motive.length() > 0)
			change_doc_state.setAttribute("motive", motive);
		ObjectQuery sign_query = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[] {
			findInternalId(pd, transaction_id)
		});
		Enumeration en = dataStore.query(sign_query).enumerate();
		// Each row overwrites the same three attributes, so with several signatures only the last
		// one enumerated remains on the element.
		while (en.hasMoreElements())
		{
			DocumentSign ds = (DocumentSign) en.nextElement();
			change_doc_state.setAttribute("ts", ds.timestamp);
			change_doc_state.setAttribute("keyId", ds.keyId);
			change_doc_state.setAttribute("sign", Base64Encoder.encode(ds.sign));
		}
		Handler.writeLog("Изменение статуса " + change_doc_state);
		return change_doc_state;
	}

	/**
	 * With a request id, scans transactionIds for the internal id it was recorded under and
	 * returns null if none matches; example: {42 → "7"} and transaction_id "7" give 42. Without
	 * one, maps the external id through IdMapClass, taking the first match, or returns null when
	 * unmapped.
	 */
	private Long findInternalId(PersistentDocument pd, String transaction_id) throws DocSyncException
	{
		if (transaction_id != null)
		{
			for (Enumeration en = transactionIds.keys(); en.hasMoreElements();)
			{
				Long id = (Long) en.nextElement();
				if (transaction_id.equals(transactionIds.get(id)))
					return id;
			}
			return null;
		}
		SortableObjectSet idmapSet = dataStore.query(new ObjectQuery(IdMapClass.class,
			"ExternalId=={0}", new Object[] {
				pd.getExternalID()
			}));
		if (idmapSet.size() == 0)
			return null;
		return new Long(((IdMapClass) idmapSet.getObject(0)).InternalId);
	}

	/**
	 * Always returns a cln_doc_attachments element, empty when the document has no A attribute;
	 * each record in the attribute supplies ID, SIZE and NAME.
	 */
	private XmlElement buildAttachments(PersistentDocument pd) throws DocSyncException,
		IOException
	{
		XmlElement attachments = new XmlElement("cln_doc_attachments");
		String attachs = pd.getAttribule("A");
		if (attachs != null)
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(attachs.getBytes());
			for (DefaultContent cs = new DefaultContent(bis, "Cp1251"); cs.getNumKeys() > 0; cs =
				new DefaultContent(bis, null))
			{
				Long id = Long.valueOf(cs.getFieldValue("ID").toString());
				Attachment a = (Attachment) dataStore.load(id.longValue());
				String size = cs.getFieldValue("SIZE").toString();
				// this is needed because the local element shares the field's name; SIZE must
				// parse as an int or NumberFormatException ends the build.
				this.attachments.addEntry(id.longValue(), Integer
					.parseInt(size));
				XmlElement att = new XmlElement("att");
				att.setAttribute("intId", cs.getFieldValue("ID"));
				att.setAttribute("name", cs.getFieldValue("NAME"));
				att.setAttribute("size", size);
				String external_id = a.externalId;
				// The id attribute is added only when the attachment already has an external id.
				if (external_id != null)
					att.setAttribute("id", external_id);
				attachments.addChild(att);
			}

		}
		return attachments;
	}

	/**
	 * Returns null when RCPT_CH is absent or "0", and callers then send no recipient request.
	 */
	private XmlElement buildRecipientSave(PersistentDocument pd, String transaction_id)
	{
		String rcpt_ch = pd.getAttribule("RCPT_CH");
		if (rcpt_ch == null || rcpt_ch.equals("0"))
			return null;
		XmlElement save_rcpt = new XmlElement("save_rcpt");
		save_rcpt.setAttribute("doc_type", pd.getType());
		String recipient = pd.getAttribule("RCPT");
		save_rcpt.setAttribute("recipient", recipient);
		// A ref points at an insert made in the same run; otherwise the document's external id is
		// used.
		if (transaction_id == null)
			save_rcpt.setAttribute("doc_id", pd.getExternalID());
		else
			save_rcpt.setAttribute("ref", transaction_id);
		return save_rcpt;
	}

	/**
	 * Builds link requests for link objects whose status matches, keyed by the status row's id,
	 * skipping links that touch a document already sent in a transaction. An end with a request id
	 * in this run is named by it; for an end without one, the loaded link object gets that end's
	 * id replaced by its external id.
	 */
	private Hashtable collectByStatus(String status) throws DocSyncException, SinkerException
	{
		Hashtable result = new Hashtable();
		SortableObjectSet repStatusSet = dataStore.query(new ObjectQuery(ReplicationStatus.class,
			"status=={0}").setParameter(0, status));
		int links_class_id = dataStore.getSchemaId(DocLinks.class.getName());
		for (Enumeration en = repStatusSet.enumerate(); en.hasMoreElements();)
		{
			ReplicationStatus rs = (ReplicationStatus) en.nextElement();
			if (links_class_id != dataStore.extractSchemaId(rs.doc_id))
				continue;
			DocLinks dl = (DocLinks) dataStore.load(rs.doc_id);
			if (processedIds.contains(new Long(dl.targetId)) || processedIds.contains(new Long(
				dl.linkedId)))
				continue;
			// Example: linked id 17 with no request in this run and mapped to external "4402" sets
			// linkedId to 4402 and passes null as its request id to toXML.
			String id = (String) transactionIds.get(new Long(dl.linkedId));
			if (id == null)
			{
				String extId = getExternalId(new Long(dl.linkedId));
				// Long.parseLong requires the external id to be numeric, else
				// NumberFormatException.
				dl.linkedId = Long.parseLong(extId);
			}
			String tid = (String) transactionIds.get(new Long(dl.targetId));
			if (tid == null)
			{
				String extId = getExternalId(new Long(dl.targetId));
				dl.targetId = Long.parseLong(extId);
			}
			XmlElement req = dl.toXML(tid, id);
			result.put(rs.doc_id, req);
		}

		return result;
	}

	/**
	 * Throws SinkerException code 4 when the internal id has no mapping. Only the first mapping is
	 * used.
	 */
	private String getExternalId(Long doc_id) throws DocSyncException, SinkerException
	{
		SortableObjectSet idmapSet = dataStore.query(new ObjectQuery(IdMapClass.class,
			"InternalId=={0}", new Object[] {
				doc_id
			}));
		if (idmapSet.size() == 0)
			throw new SinkerException(4, Messages.getMessage("NoExternalDocId",
				doc_id.toString()));
		IdMapClass idmap = (IdMapClass) idmapSet.getObject(0);
		return idmap.ExternalId;
	}

	/**
	 * Writes and reads back with Cp1251, so the string keeps the same characters the content was
	 * written with.
	 */
	private String contentToString(DefaultContent content) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		content.writeTo(bos, "Cp1251");
		bos.close();
		return bos.toString("Cp1251");
	}

	/**
	 * The client is found through the key pair id of the local private key. With key login, denied
	 * accounts and client info are loaded for that key; otherwise client info is loaded with null
	 * and unallowedAccounts is left as it was.
	 */
	private void initClient() throws DocSyncException, SinkerException
	{
		String kid = CryptoHelper.getPrivateKey().getStringKeypairId();
		String clientId = Handler.getClientIdByKey(kid);
		boolean useKeyLogin = Handler.useKeyLogin(clientId);
		if (useKeyLogin)
		{
			unallowedAccounts = Handler.getUnallowedAccounts(kid, dataStore);
			clientInfo = Handler.loadClientInfo(dataStore, kid);
		}
		else
		{
			clientInfo = Handler.loadClientInfo(dataStore, null);
		}
	}

	/**
	 * A type is permitted when the client holds either "w" or "x" on it; clientInfo must already
	 * be loaded by initClient.
	 */
	private boolean isAllowed(String docType)
	{
		return clientInfo.hasPermission(docType, "w") || clientInfo
			.hasPermission(docType, "x");
	}

	/**
	 * Must be called before any document with attachments is built or signed, since both paths use
	 * this writer.
	 */
	public void setAttachments(DocumentDataWriter attachments)
	{
		this.attachments = attachments;
	}
}
