/*
 * Deletes client documents on request. handleRequest validates each row of the request, calls
 * deleteDocument for it and collects a result per row. deleteDocument refuses a document that is
 * awaiting commit, is in a non-deletable status, carries a signature group numbered below the
 * user's key group, is marked "change_status" for replication, or fails the account-rights check.
 * It then removes the document's DocLinks relations and the related replication records. A
 * document with no external id is physically removed through a DbConnection; any other is marked
 * with status 9002, gets a history entry and is given a "delete" replication record.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.support.DbConnection;
import com.melrinia.support.DocOperation;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.ReferenceCollector;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;
import com.melrinia.support.SessionFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Обработчик удаления документа. 
 */
class DocumentRemover implements RequestHandler {
	/**
	 * Statuses from which deletion is allowed; any other status makes deleteDocument fail with
	 * CanNotDeleteDocumentWithCurrentState.
	 */
	private static final List deletableStates = Arrays.asList(new Integer[] {
		Integer.valueOf(0),
		Integer.valueOf(1),
		Integer.valueOf(6),
		Integer.valueOf(9000),
		Integer.valueOf(9001),
		Integer.valueOf(9002),
		Integer.valueOf(9003),
		Integer.valueOf(9004), 
		Integer.valueOf(3004),
		Integer.valueOf(21), 
		Integer.valueOf(22),
		Integer.valueOf(2002)
	});
	
	@Override
	public boolean isAsync() {
		return false;
	}
	
	@Override
	public Response handleRequest(RequestContext context) throws SinkerException {
		Properties props = context.properties;
		DocStorage db = (DocStorage)props.get("$client_db");
		// The client id comes from CLIENTID, falling back to SUBCLIENTID, and must parse as an
		// integer.
		Object obj = props.get("CLIENTID");
		if(obj == null) { obj = props.get("SUBCLIENTID"); }
		BigInteger clientId = new BigInteger(obj.toString());
		String userKeyId = (String)props.get("LOGIN");
		Vector out = new Vector();
		Vector in = null;
		// params may be a single row or a Vector of rows; a single row is wrapped so the loop
		// below handles both.
		if(context.params instanceof Vector) {
			in = (Vector)context.params;
		} else {
			in = new Vector();
			in.addElement(context.params);
		}
		DefaultContent row;
		String docId;
		String type;
		for(Enumeration e = in.elements(); e.hasMoreElements();) {
			row = (DefaultContent)e.nextElement();
			type = (String)row.getFieldValue("CT");
			docId = (String)row.getFieldValue("ID");
			// A missing ID or CT, or an unknown type, throws out of the whole request and discards
			// results already gathered for earlier rows. Errors from deleteDocument are instead
			// caught per row.
			if(docId == null) {
				throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "ID"));
			}
			if(type == null) {
				throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "CT"));
			}
			if(Handler.getDocDefenition(type) == null) {
				throw new SinkerException(4, IconFactory.getMessage("UnknownDocumentType", type));
			}
			try {
				deleteDocument(db, clientId, docId, userKeyId);
				// A successful row adds two entries: a code "0" object, then one carrying the ID.
				// A failed row adds a single entry with code "4" and the exception message, so out
				// has no fixed number of entries per row.
				DefaultContent response = new DefaultContent("");
				response.add("code", "0");
				row = new DefaultContent("");
				row.add("ID", docId);
				out.addElement(response);
				out.addElement(row);
			} catch(Throwable exc) {
				row = new DefaultContent("");
				row.set("code", "4");
				row.add("msg", exc.getMessage());
				out.addElement(row);
			}
		}
		return new Response(context.requestId, out, "object");
	}
	
	private void addRemovalHistory(PersistentDocument document) {
		HistoryEntry entry = new HistoryEntry();
		entry.setDate(new Date());
		entry.setStatus(document.getStatus());
		entry.setAction(OperationCodes.lookup("DELETE"));
		// The "H" attribute holds one built entry per line. The deletion entry is appended after a
		// newline, or becomes the whole value if the attribute is empty.
		String historyStr = document.getAttribule("H");
		String newHistory;
		if(historyStr==null || historyStr.length()==0) {
			newHistory = entry.build();
		} else {
			newHistory = historyStr + '\n' + entry.build();
		}
		document.setAttribule("H", newHistory);

		Handler.writeLog("[DocumentRemover] : History = " + entry.toString());
	}
	
	private Vector findLinks(DocStorage db, String docId) throws ProcessingException {
		Vector v = new Vector();
		// Every DocLinks record is loaded and filtered here, keeping those in which the document
		// is either the linked side or the target side.
		SortableObjectSet qrLinks = db.query(new DocQuery(DocLinks.class, null));
		DocLinks link;
		for(int i=0; i<qrLinks.size(); ++i) {
			link = (DocLinks)qrLinks.get(i);
			if((link.linkedId == Long.parseLong(docId)) || (link.targetId == Long.parseLong(docId))) {
				v.addElement(link);
			}
		}
		return v;
	}
	
	private void deleteDocument(DocStorage db, BigInteger clientId, String docId, String userKeyId)
	throws SinkerException, IOException {
		try {
			long id = Long.parseLong(docId);
			PersistentDocument document = (PersistentDocument)db.loadDocument(id);
			// StatusChangeException is caught below and turned into a SinkerException whose
			// message adds CanNotWorkReplDocument.
			if(document.isWaitCommit()) {
				throw new StatusChangeException();
			}
			int status = document.getStatus();
			if(!deletableStates.contains(status)) {
				throw new SinkerException(4, IconFactory.getMessage("CanNotDeleteDocumentWithCurrentState"));
			}
			// Для документов в статусах 9001, 1 и 9003 ключ должен принадлежать клиенту,
			// а документ не должен быть подписан группами подписи старше группы ключа.
			if(status==9001 || status==1 || status==9003) {
				// Runs only when a login is known, and only the first certificate found for the
				// key is used. The mask covers the bits below the key's signGroup: for signGroup
				// 3, -1 << 2 is ...11100 and its complement is 0b011. Existing groups 0b100 then
				// pass, while 0b001 gives foreign1s 1 and is rejected. For signGroup 1 the mask is
				// 0, so nothing is rejected.
				if(userKeyId != null) {
					int existingSignGroups = document.getSignGroups();
					SortableObjectSet certs = db.query(new DocQuery(CertificateInfo.class, "keyId=={0}").setParam(0, userKeyId));
					if(certs.size() == 0) {
						throw new SinkerException(4, IconFactory.getMessage("KeyDoesNotBelongToTheClient"));
					}
					CertificateInfo cert = (CertificateInfo)certs.get(0);
					int user_sign_group_num =  cert.signGroup;
					int ones = -1;
					ones = ~(ones << (user_sign_group_num - 1));
					int foreign1s = ones & existingSignGroups;
					if(foreign1s > 0) {
						throw new SinkerException(4, IconFactory.getMessage("ExistingElderSignatureGroup"));
					}
				}
			}
			DocQuery findStatus = new DocQuery(ReplicationStatus.class, "doc_id=={0}").setParam(0, Long.valueOf(id));
			SortableObjectSet qrStatus = db.query(findStatus);
			// Exactly one replication record in status "change_status" blocks deletion.
			checkNotChangingStatus(qrStatus);
			Handler.checkAccountRights(document.getDocumentContent(), db, userKeyId, new String[]{"-1", "0"});

			Vector v = findLinks(db, docId);
			// Удаление УП невозможно, если он связан с документом doc/instant_transfer_corp.
			if(v.size()>0 && (document.getType().equals("doc/ua_payment") || document.getType().equals("doc/pay_sheet"))) {
				DocLinks link = (DocLinks)v.get(0);
				if(document.getType().equals("doc/ua_payment") && link.targetType.equals("doc/instant_transfer_corp")) {
					throw new SinkerException(4, IconFactory.getMessage("CanNotDeleteUaPaymentLinkedWithInstantTransfer"));
				}
				// Удаление связанной РВ со статусом 2002 невозможно.
				if(document.getType().equals("doc/pay_sheet") && document.getStatus()==2002) {
					throw new SinkerException(4, IconFactory.getMessage("CanNotDeletePaySheetLinkedWithUaPayment"));
				}
			}
			// Если удаляется документ, участвующий в отношении связи, необходимо удалить само отношение и
			// соответствующие записи в ReplicationStatus у связанных документов
			for(int j=0; j<v.size(); ++j) {
				DocLinks link = (DocLinks)v.elementAt(j);
				DocQuery linksQ;
				SortableObjectSet qrLinks;
				SortableObjectSet qrLinkedStatus;

				// Depending on which side this document is on, all links sharing its linkedId or
				// its targetId are gathered. For each one, the ReplicationStatus whose doc_id
				// equals that link's storage key is removed, and then the links themselves are
				// deleted.
				if(link.linkedId == id) {
					linksQ = new DocQuery(DocLinks.class, "linkedId=={0}").setParam(0, new Long(link.linkedId));
				} else {
					linksQ = new DocQuery(DocLinks.class, "targetId=={0}").setParam(0, new Long(link.targetId));
				}
				qrLinks = db.query(linksQ);
				for(int i=0; i<qrLinks.size(); ++i) {
					Long key = qrLinks.getKey(i);
					DocQuery linkedStatusQ = new DocQuery(ReplicationStatus.class, "doc_id=={0}").setParam(0, key);
					qrLinkedStatus = db.query(linkedStatusQ);
					if(qrLinkedStatus.size() != 0) {
						db.deleteById(qrLinkedStatus.getKey(0));
					}
				}
				db.deleteByQuery(linksQ);
			}
			// The connection receives the REMOVE_DOC_BY_USER operation, the objects the document
			// references and its id before the delete. The referenced objects are removed after
			// it, and the document's own replication record goes last. The connection is closed
			// even if a step fails.
			if(document.getExternalID() == null) {
				// Удалить документ из БД.
				DbConnection connection = null;
				try {
					connection = SessionFactory.getInstance().openConnection(clientId, db);
					connection.setOperation(DocOperation.REMOVE_DOC_BY_USER);
					List garbage = ReferenceCollector.collectReferences(document);
					connection.addObjects(garbage);
					connection.setDocId(id);
					db.deleteById(id);
					connection.removeObjects(garbage);
					db.deleteByQuery(findStatus);
				} finally {
					if(connection != null) {
						connection.close();
					}
				}
			} else {
				// Установка для документа статуса 9002
				document.setStatus(9002);
				addRemovalHistory(document);
				db.update(Long.valueOf(id), document);
				// With exactly one replication record, that record is overwritten: channel
				// settings and "doc/delivery_" types get "update.sign.delete", all others
				// "delete". With none or with several, a new "delete" record is inserted.
				if(qrStatus.size() == 1) {
					 // Если запись статуса репликации уже есть, обновить ее
					if(document.getType().equals("doc/channels_settings") || document.getType().startsWith("doc/delivery_")) {
						db.update(qrStatus.getKey(0), new ReplicationStatus(Long.valueOf(id), "update.sign.delete"));
					} else {
						// Иначе записать статус удаления
						db.update(qrStatus.getKey(0), new ReplicationStatus(Long.valueOf(id), "delete"));
					}
				} else {
					// Если записи статуса нет, то создать ее
					db.insert(new ReplicationStatus(Long.valueOf(id), "delete"));
				}
			}
		} catch(ProcessingException exc) {
			Handler.writeLog("DocumentRemover: "+IconFactory.getMessage("CanNotDeleteDocument"), exc);
			throw new SinkerException(4, IconFactory.getMessage("CanNotDeleteDocument"), exc);
		} catch(StatusChangeException scExc) {
			Handler.writeLog("DocumentRemover:"+IconFactory.getMessage("CanNotDeleteDocument"), scExc);
			throw new SinkerException(4, IconFactory.getMessage("CanNotDeleteDocument")+" "+IconFactory.getMessage("CanNotWorkReplDocument"));
		}
	}
	
	private void checkNotChangingStatus(SortableObjectSet result)
	throws SinkerException {
		if(result.size()==1 && "change_status".equals(((ReplicationStatus)result.get(0)).status)) {
			Handler.writeLog("DocumentRemover: "+ IconFactory.getMessage("CanNotDeleteDocument"));
			throw new SinkerException(4, IconFactory.getMessage("CanNotDeleteDocument"));
		}
	}	
}
