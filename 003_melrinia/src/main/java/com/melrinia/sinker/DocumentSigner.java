/*
 * Signs one or more client documents and marks each for replication. load turns the request data
 * into a list, requires the CT, ID, TS, KEY_ID and SIGD fields of each item, and calls
 * signDocument once per item. signDocument loads the stored document and checks its status and
 * replication rows. It finds the certificate for the key and runs checkSignPermission, which
 * checks linked documents, account rights, the signature-group bitmask and the certificate. It
 * then rewrites the replication status, stores the signature, appends history through
 * appendSignHistory and saves the document with its new status. Each item yields a status object,
 * followed by a summary object when signing succeeded.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.document.DefaultContent;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// Signs client documents and marks them for replication
class DocumentSigner implements DataLoader {
	// -------------------------------------------------
	@Override
	public boolean  isReusable() { return false; } 
	// -------------------------------------------------
	@Override
	public ServiceResponse load(ServiceRequest3 req)  
	throws com.melrinia.sinker.SinkerException {
		Properties params = req.params;
		DatabaseConnection clientDb = (DatabaseConnection)params.get("$client_db");
		String login = (String)params.get("LOGIN");
		String portalName = (String)params.get("root");
		Vector resultObjects = new Vector();
		Vector signDocObjects = null;
		// A single object is wrapped in a one-element Vector so the loop handles both forms; every
		// element must be a DefaultContent or the cast below fails.
		if (req.data instanceof Vector) {
			signDocObjects = (Vector)req.data;
		} else {
			signDocObjects = new Vector();
			signDocObjects.addElement(req.data);
		}
		Enumeration en = signDocObjects.elements();
		while(en.hasMoreElements()) {
			DefaultContent signDocObj = (DefaultContent)en.nextElement();
			String CT = (String)signDocObj.getFieldValue("CT");
			String documentID = (String)signDocObj.getFieldValue("ID");
			String signTime = (String)signDocObj.getFieldValue("TS");
			String sigd = (String)signDocObj.getFieldValue("SIGD");
			String keyId = (String)signDocObj.getFieldValue("KEY_ID");
	 		// These checks sit outside the per-item try, so a missing field aborts the whole
	 		// request even though earlier items in the list have already been signed and saved.
	 		if( CT == null) {
	 			throw new com.melrinia.sinker.SinkerException(4,
	 			                   com.melrinia.util.Messages.getMessage("ParamNotFound", "CT") );
	 		}
	 		if( documentID == null) {
	 			throw new com.melrinia.sinker.SinkerException(4,
                                       com.melrinia.util.Messages.getMessage("ParamNotFound", "ID") );
	 		}
	 		if( signTime == null) {
	 			throw new com.melrinia.sinker.SinkerException(4,
                                       com.melrinia.util.Messages.getMessage("ParamNotFound", "TS") );
	 		}
	 		if( keyId == null) {
	 			throw new com.melrinia.sinker.SinkerException(4,
                                       com.melrinia.util.Messages.getMessage("ParamNotFound", "KEY_ID") );
	 		}
	 		if( sigd == null) {
	 			throw new com.melrinia.sinker.SinkerException(4,
                                       com.melrinia.util.Messages.getMessage("ParamNotFound", "SIGD") );
	 		}
	 		// SIGD arrives as hex text and is converted to raw signature bytes before signing.
	 		byte[] signature = com.melrinia.util.CodecUtils.fromHexString(sigd);
	 		// The status starts at code "0" and is switched to "4", with the exception message,
	 		// only when signDocument fails.
	 		DefaultContent resultStatus = new DefaultContent("");
	 		resultStatus.add("code", "0");
			DefaultContent docObj = new DefaultContent("content-docType");
			// Catching Throwable turns any failure of this item, including number-format or cast
			// errors, into a code-4 status so the loop goes on with the next item.
			try {
				signDocument(clientDb, documentID, CT, 
										  docObj, signTime, 
										  signature, keyId, login, portalName);
			} catch (Throwable e) {
				com.melrinia.sinker.Handler.writeLog("DocumentSigner: " + 
						com.melrinia.util.Messages.getMessage("CanNotSignDocument"), e);
				resultStatus.set("code", "4");
				resultStatus.add("msg", e.getMessage());
				// Nulling docObj keeps a partly filled summary out of the response.
				docObj = null;
			}
			// Results stay in item order, status first: for two items where the second fails the
			// list is [status1, doc1, status2].
			resultObjects.addElement(resultStatus);
			if (docObj != null) {
				resultObjects.addElement(docObj);
			}
		}
		return new ServiceResponse( req.uid, resultObjects, "object" );
	 }
	// -----------------------------------------------------------------------------------------------------------
	private void  signDocument(DatabaseConnection clientDb, String documentID, String CT, 
										  DefaultContent docObj, String signTime, 
										  byte[] signature, String keyId, String login, String portalName) 
	throws com.melrinia.sinker.SinkerException {
		try {
			// The ID must parse as a long; a NumberFormatException is not caught here and reaches
			// load's Throwable handler.
			Long docId = new Long( documentID );
			final PersistentDocument pdoc = (PersistentDocument)clientDb.load(docId);
			// A document awaiting commit raises WaitCommitException, which the handler at the end
			// converts into a SinkerException with an extra message.
			if(pdoc.isWaitCommit())
			{
				throw new WaitCommitException();
			}
			int docStatus = pdoc.getStatus();
			// Only statuses 0, 1, 10, 9000, 9001, 1002, 1003 and 9003 may be signed; any other
			// value is rejected before anything is written.
			if((docStatus!=0) && 
			   (docStatus!=1) && 
			   (docStatus!=10) && 
			   (docStatus!=9000) && 
			   (docStatus!=9001) && 
			   (docStatus!=1002) && 
			   (docStatus!=1003) && 
			   (docStatus!=9003)) {
				throw new com.melrinia.sinker.SinkerException(4,
						com.melrinia.util.Messages.getMessage("CanNotSignDocumentWithCurrentState"));
			}
			//check for statuses
			ObjectQuery sameIdQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, docId);
			// Collects every replication row for this document id; more than one row is rejected
			// just below.
			SortableObjectSet sameIdStatuses = clientDb.query(sameIdQuery);
			// Документы с таким статусом менять нельзя - надо делать Commit
			rejectIfChangeStatus(sameIdStatuses);
			if (sameIdStatuses.size() > 1) {
				throw new com.melrinia.sinker.SinkerException(4,
						com.melrinia.util.Messages.getMessage("DocIdUniqueConstrainViolated", docId.toString()));
			}	
			// The key must have at least one CertificateInfo row; when there are several, the
			// first is used.
			ObjectQuery keyIdQuery = new ObjectQuery(CertificateInfo.class, "keyId=={0}").setParameter(0, keyId);
			SortableObjectSet certs = clientDb.query(keyIdQuery);
			// проверка на присутствие ключа в CERTIFICATES
			if (certs.size() == 0) {
				throw new com.melrinia.sinker.SinkerException(4,
							com.melrinia.util.Messages.getMessage("KeyDoesNotBelongToTheClient"));
			} 
			CertificateInfo certInfo = (CertificateInfo)certs.getObject(0);
			// Besides checking, this call sets the group bit on pdoc in memory; that change is
			// saved only by the update further down.
			checkSignPermission(clientDb, documentID, pdoc, certInfo, signature, signTime, login, portalName,CT);
			// For status 9000 the single row found above is rewritten. With no external id it
			// becomes "import.sign" when it was "import", otherwise "insert.sign". With an
			// external id it always becomes "update.sign".
			if(docStatus==9000){
				if(pdoc.getExternalID() == null)
					// Если импортирован импортируем и пометка на подпись
					if (((ReplicationStatus)clientDb.load(sameIdStatuses.getKey(0))).status.equals("import")) {
						clientDb.update(sameIdStatuses.getKey(0), new ReplicationStatus(docId, "import.sign"));
					} else {
						clientDb.update(sameIdStatuses.getKey(0), new ReplicationStatus(docId, "insert.sign"));
				}else{
					// Если был импортирован, может бать только update (независимо от версий на сервере)
					clientDb.update(sameIdStatuses.getKey(0), new ReplicationStatus(docId, "update.sign"));	
				}
			} else if((docStatus!=9001) && (docStatus!=9003)){
				if (sameIdStatuses.size() == 0) {
					clientDb.insert(new ReplicationStatus(docId, "sign"));
				} else {
					ReplicationStatus replStatus = (ReplicationStatus)sameIdStatuses.getObject(0);
					if ("update".equals(replStatus.status)) {
						clientDb.update(sameIdStatuses.getKey(0), new ReplicationStatus(docId, "update.sign"));
					} else if ("read".equals(replStatus.status)) {
						clientDb.update(sameIdStatuses.getKey(0), new ReplicationStatus(docId, "read.sign"));
					} else {
						throw new com.melrinia.sinker.SinkerException(4,
								com.melrinia.util.Messages.getMessage("CanNotSignDocumentWithCurrentState"));
					}
				}
			}
			// The signature is stored before the document's status and attributes change.
			Handler.setDocumentSign(clientDb, docId, keyId, signature, signTime);
			// The new status is 9001 unless the old one was 1002, 1003 or 9003, which gives 9003;
			// for example 0 becomes 9001 and 1003 becomes 9003.
			int expStaus = 9001;
			//если заведение или изм при принятии, то изм при принятии
			if(docStatus==1002 ||
			   docStatus==9003 ||
			   docStatus==1003)
			{
				expStaus = 9003;
			}
			pdoc.setStatus(expStaus);
			// This must follow setStatus because the history entry copies pdoc.getStatus(), so it
			// records the new status.
			appendSignHistory(pdoc,certInfo,clientDb);
			clientDb.update(docId, pdoc);
			// The summary carries the saved version, the new status and the SGS attribute that
			// appendSignHistory just wrote.
			docObj.add("CT", CT);
			docObj.add("ID", documentID);
			docObj.add("V", Integer.toString(pdoc.getVersion()));
			docObj.set("ST", Integer.toString(expStaus));
			docObj.set("SGS",pdoc.getAttribule("SGS"));
		} catch (DocSyncException e) {
			com.melrinia.sinker.Handler.writeLog("DocumentSigner: " + 
					com.melrinia.util.Messages.getMessage("CanNotSignDocument"), e);
			throw new com.melrinia.sinker.SinkerException( 4, 
			com.melrinia.util.Messages.getMessage("CanNotSignDocument"),e );
		}
		catch(WaitCommitException ex)
		{
			com.melrinia.sinker.Handler.writeLog("DocumentSigner:" + 
					com.melrinia.util.Messages.getMessage("CanNotSignDocument"), ex);
			throw new com.melrinia.sinker.SinkerException( 4, 
					com.melrinia.util.Messages.getMessage("CanNotSignDocument")+" "+
					com.melrinia.util.Messages.getMessage("CanNotWorkReplDocument"));
		}
	}
	// -----------------------------------------------------------------------------------------------------------
	private void checkSignPermission(DatabaseConnection clientDb, 
			String documentId,
			PersistentDocument pdoc,
			CertificateInfo certInfo, 
			byte[] signature,
			String signTime, String login, String portalName,String docType) 
	throws SinkerException{
		try{
			// A signGroup of 0 means the key has no group and is rejected below.
			int signgrp = certInfo.signGroup;
			// Специфика - для факторинга на время спецификации и список не глядим пока
			checkPrerequisiteDocuments(clientDb, documentId,docType);
			// Проверка есть ли права на изменение такого документа
			Handler.checkAccountRights(pdoc.getDocumentContent(),clientDb, login, new String[] {"-1","0","1"});
			// нет группы - документ не для company
			if (signgrp == 0) {
				throw new com.melrinia.sinker.SinkerException(4,
							com.melrinia.util.Messages.getMessage("KeyDoesNotPermissionToTheSignature", 
							Handler.getDocDefenition(pdoc.getType()).getStringOrDefault("desc", "?")));
			}
			// Каналы доставки и их настройка группы подписи не проверяют
			if( !pdoc.getType().equals("doc/channels_settings") && 
					!pdoc.getType().startsWith("doc/delivery_"))
			{
				// подпись группы 
				// 1) Во-первых, группа ещё не должна быть подписана
				int sgCurrent = pdoc.getSignGroups();
				// Group n owns bit n-1: group 3 tests mask 4. With sgCurrent 5 (groups 1 and 3)
				// this rejects; with sgCurrent 1 it becomes 5.
				if (( sgCurrent & (1 << ( signgrp - 1 ))) != 0 ) {
					throw new com.melrinia.sinker.SinkerException(4,
								com.melrinia.util.Messages.getMessage("ExistingSignatureGroup"));
				}
				// sign for this group
				sgCurrent = sgCurrent | (1 << ( signgrp - 1 ));
				pdoc.setSignGroups(sgCurrent);
				// 2) Во-вторых, проверка на количество подписей, группа подписи не может быть
				// больше, чем количество подписей дленя данного типа контракта
				ObjectQuery needSignNumQuery = new ObjectQuery(DocSignNum.class, "docType=={0}").
						setParameter(0, pdoc.getType());
				SortableObjectSet needSignNums = clientDb.query(needSignNumQuery);
				// Если такой записи не найдено, то считаем, что по данному типу телеграммы
				// подпись ставить не надо
				if (needSignNums.size() == 0) {
					throw new com.melrinia.sinker.SinkerException(4,
								com.melrinia.util.Messages.getMessage("KeyDoesNotPermissionToTheSignature",
								Handler.getDocDefenition(pdoc.getType()).getStringOrDefault("desc", "?")));
				} else {
					DocSignNum dsn = (DocSignNum)needSignNums.getObject(0);
					// For example, with signNum 2 a group-3 key is rejected; groups 1 and 2 pass.
					if (signgrp > dsn.signNum) { // count of signs should be >= number sign group
						throw new com.melrinia.sinker.SinkerException(4,
									com.melrinia.util.Messages.getMessage("KeyDoesNotHaveEnoughSignGroup", 
									new Integer(signgrp),
									Handler.getDocDefenition(pdoc.getType()).getStringOrDefault("desc", "?")));
					}
				}
			}
			// Takes the portal key's public bytes, reversed when the certificate text contains the
			// marker at a position past 0, and passes them as hex with the certificate to
			// Handler.checkCertificateStreamMode.
			byte[] keyId = CryptoHelper.getPrivateKey(portalName).getPublicKeyBytes();
			if (certInfo.cert.indexOf("ALG_PARAM NAME=\"GOST\"") > 0) { 
					keyId = reverseBytes(keyId);
			}
			Handler.checkCertificateStreamMode(certInfo.cert, com.melrinia.util.CodecUtils.bytesToHex(keyId));
		} catch (DocSyncException e) {
			com.melrinia.sinker.Handler.writeLog("DocumentSigner: " + 
					com.melrinia.util.Messages.getMessage("CanNotSignDocument"), e);
			throw new com.melrinia.sinker.SinkerException( 4, 
			com.melrinia.util.Messages.getMessage("CanNotSignDocument"),e );
		}

	}

	// ------------------------------------------------------
	private static byte[] reverseBytes(byte[] bytes) {
		// Returns a new array in reverse order, {1,2,3} to {3,2,1}, leaving the input untouched.
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[result.length - i - 1] = bytes[i];
		}
		return result;
	}
	// -----------------------------------------------------------------------------------------------------------
	private void checkPrerequisiteDocuments(DatabaseConnection clientDb, String documentID,String docType) throws DocSyncException, SinkerException {
		// Специфика - для факторинга на время спецификации и список не глядим пока
		if (docType.equals("doc/factoring")) {
			return;
		}
		// -------------- проверка связанных документов: подписанный (9001) документ
		// -------------- должен иметь все группы подписей
		Vector sortedLinks = findLinksForDocument(clientDb, documentID,docType);
		Enumeration links = sortedLinks.elements();
		while (links.hasMoreElements()) {
			DocLinks ll = (DocLinks)links.nextElement();
			long idd = ll.targetId;
			// For "doc/factoring_register" the link direction is swapped: findLinksForDocument
			// matches on targetId and linkedId is loaded, the reverse of other types.
			if (docType.equals("doc/factoring_register")) {
				idd = ll.linkedId;
			}
			PersistentDocument glpdoc = (PersistentDocument)clientDb.load(new Long(idd));
			// Проверка на статус, проверка на состояние
			int glpdocStatus = glpdoc.getStatus();
			// A linked document with status 9001 must have exactly as many group bits set as its
			// type's signNum. For example, with signNum 2, mask 3 passes and mask 1 is rejected.
			if (glpdocStatus == 9001) {
				ObjectQuery needSignNumQuery = new ObjectQuery(DocSignNum.class, "docType=={0}",
						new Object[] { glpdoc.getType() });
				SortableObjectSet needSignNums = clientDb.query(needSignNumQuery);
				DocSignNum donSgs = (DocSignNum)needSignNums.getObject(0);
				int cntsgs = donSgs.signNum;
				if (bitCount(glpdoc.getSignGroups()) != cntsgs) {
					throw new com.melrinia.sinker.SinkerException(4,  
								com.melrinia.util.Messages.getMessage("FirstSignTheNotifierDocument",
								describeDocType(glpdoc.getType())));
				}
			} else if ((glpdocStatus != 2)&&(glpdocStatus!=2002)
					&&(glpdocStatus!=17)) {
				throw new com.melrinia.sinker.SinkerException(4,  
					com.melrinia.util.Messages.getMessage("FirstSignTheNotifierDocument",
					describeDocType(glpdoc.getType())));
			}
		}
	}
	// ------------------------------------------------------
	private String describeDocType(String docType) {
		// Pay sheets use their own message text; other types use their definition's "desc", or "?"
		// when none is set.
		if ("doc/pay_sheet".equals(docType)) {
			return com.melrinia.util.Messages.getMessage("paySheet");
		} else {
			return com.melrinia.sinker.Handler.getDocDefenition(docType).getStringOrDefault("desc", "?");
		}
	}
	// ------------------------------------------------------------
	protected static int bitCount(int i) {   
		// Parallel popcount: adds bits in pairs, then nibbles, then folds bytes together; the 0x3f
		// mask keeps the result range 0..32. For example, 5 (binary 101) gives 2.
		i = i - ((i >>> 1) & 0x55555555);   
		i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);   
		i = (i + (i >>> 4)) & 0x0f0f0f0f;   
		i = i + (i >>> 8);   
		i = i + (i >>> 16);   
		return i & 0x3f;   
	}
	// ------------------------------------------------------
	private void appendSignHistory(PersistentDocument pdoc,CertificateInfo ci, DatabaseConnection clientDb) throws DocSyncException, SinkerException{
		//Добавление записи, в H
				SignHistoryEntry ent=new SignHistoryEntry();
				
				ent.setKeyId(ci.keyId);
				ent.setActionTime(new Date());
				ent.setSignGroup(ci.signGroup);
				ent.setStateCode(pdoc.getStatus());
				// When the client type is "1", the owner is the client's name from
				// Handler.getClientDatabase() rather than the clientDb argument; otherwise it is
				// the certificate owner.
				if(com.melrinia.sinker.Handler.getClientType(Handler.getClientDatabase()).equals("1"))
				{
					try
					{
						ent.setKeyOwner(com.melrinia.sinker.Handler.getClientName(Handler.getClientDatabase()));
					}
					catch(DocSyncException e)
					{
						Handler.writeLog("DocumentSigner: " + 
										com.melrinia.util.Messages.getMessage("CanNotGetClientName"));
						throw new com.melrinia.sinker.SinkerException(4,
								com.melrinia.util.Messages.getMessage("CanNotGetClientName"));
					}
				}
				else
					ent.setKeyOwner(com.melrinia.sinker.Handler.getCertOwner(ci.cert));
				ent.setActionCode(StatusMapper.getActionByType("SIGN"));
				
				Handler.writeLog("[DocumentSigner] : History : "+ent.toString());
				
				// H accumulates one line per signing, with entries separated by "\n"; an empty or
				// missing H holds just the new entry.
				String oldField = pdoc.getAttribule("H");
				String signField="";
				if(oldField==null||oldField.length()==0)
				{
					signField+=ent.toDocFieldString();
				}
				else
				{
					signField+=oldField + "\n" +ent.toDocFieldString();
				}
				pdoc.setAttribule("H", signField);
				
				//Подписи
				oldField = pdoc.getAttribule("SGS");
				Handler.writeLog("[DocumentSigner] : SGS:"+oldField);
				signField="";
				
				
				String histD=ent.toSignatureString();
				// For deposit and cash-management agreements, the "keys" Reference whose
				// externalId is the key id adds si=<EMPL_ID> and st=1 lines to the SGS entry.
				if(pdoc.getType().equals("doc/deposit_agreement")||pdoc.getType().equals("doc/cash_management_agreement"))
				{
					Reference ref = (Reference)clientDb.query(new ObjectQuery(Reference.class,
										"name == {0} && externalId == {1}").setParameter(0, "keys").
										setParameter(1, ci.keyId)).getObject(0);
					histD+="\nsi="+
									ref.getFieldByName("EMPL_ID");
					histD+="\nst=1";
				}
				
				// SGS entries are joined with "#", for example "g=1...#g=2...".
				if(oldField==null||oldField.length()==0)
				{
					
					signField+=histD;
				}
				else
				{
					signField+=oldField + "#" +histD;
				}
				Handler.writeLog("[DocumentSigner] : SGS += :"+signField);
				pdoc.setAttribule("SGS", signField);
				
				
				// The SBA attribute is set to "true" after every successful append.
				pdoc.setAttribule("SBA","true");
	}

	// -----------------------------------------------------------------------------------------------------------
	private void rejectIfChangeStatus(final SortableObjectSet sameIdStatuses) throws SinkerException {
		// Rejects only the single-row case whose status is "change_status".
		if (sameIdStatuses.size() == 1 && "change_status".equals(((ReplicationStatus)sameIdStatuses.getObject(0)).status)) {
			Handler.writeLog("DocumentSigner: " + 
					com.melrinia.util.Messages.getMessage("CanNotSignDocument"));
			throw new com.melrinia.sinker.SinkerException(4,
					com.melrinia.util.Messages.getMessage("CanNotSignDocument"));
		}
	}

    // -------------------------------------------------
	private Vector findLinksForDocument(DatabaseConnection clientDb, String docId, String docType) 
	throws DocSyncException {
		Vector ret = new Vector();
		// A null filter loads every DocLinks row; matching is done in memory, and the id is parsed
		// on each pass.
		ObjectQuery dlQ = new ObjectQuery(DocLinks.class, null);
		SortableObjectSet sos = clientDb.query(dlQ);
		for (int i = 0; i < sos.size(); i++) {
			DocLinks link = (DocLinks)sos.getObject(i);
			long cD = link.linkedId;
			if (docType.equals("doc/factoring_register")) {
				cD = link.targetId;
			}
			if (cD == Long.parseLong(docId)) {
				ret.addElement(link);
			}
		}
		return ret;
	} 
	// -----------------------------------------------------------------
} // end class DocumentSigner
