/*
 * Builds the outgoing document-synchronization request and applies the server's reply to the local
 * store. getRequest writes a header, with an optional document timestamp, and a body of queued
 * transactions and documents. processServerResponse preloads two id maps from the stored
 * IdMapClass rows and registers four node listeners on the parser, one each for answers to client
 * requests, documents pushed by the server, document links and the new timestamp. The listeners
 * share the two maps, so a document that processAnswDoc or processDocs inserts or deletes is seen
 * by the handlers that run after it. Progress and error entries are appended to actionInfoList as
 * insert/update pairs keyed by string ids.
 */
package com.melrinia.sinker.services.impl.synchronize;

import serial.CountersException;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.History;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.LongComparator;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.pc_banking.engine.ClientRequestDocumentGatherer;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.pc_banking.engine.RequestFactory;
import com.melrinia.sinker.sync.Session;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Request helper registered under "SYNCDOCS" through the superclass constructor. It keeps no
 * instance state, so all per-sync state lives in the maps, lists and DAOs passed from method to
 * method.
 */
class SyncDocumentsHelper extends AbstractSyncRequestHelper {
	
	/**
	 * Document types whose server read flag is kept. processDocs copies an "R" value of "1" onto
	 * the local document only for these types; for any other type the flag is dropped even when
	 * the server sends it.
	 */
	private static final List<String> READABLE_DOCUMENTS = Arrays.asList(new String[] {
		"doc/incoming_encashed_contract",
		"doc/letter", 
		"doc/incoming_payment_request",
		"doc/bargain_confirmation",
		"doc/balance_confirmation",
		"doc/notice",
		"doc/cash_report",
		"doc/statement",
		"doc/corp_card_statement",
		"doc/investment_notice",
		"doc/currency_transit_notify", 
		"doc/curm_operation_detail_req", 
		"doc/curm_operation_detail_inc"});
	
	/**
	 * Attribute on a successful insert or update answer. When it is present, processDraftError
	 * reports its value as an error entry for that request.
	 */
	private static final String ERROR_TO_DRAFT_ATTRIBUTE_KEY = "ERROR_TO_DRAFT";

	SyncDocumentsHelper() {
		super("SYNCDOCS");
	}
	
	/**
	 * Builds the <sync> root from a header, made by prepareHeader plus an optional <doc> timestamp
	 * child, and a body filled by ClientRequestDocumentGatherer. clientDao may be null; then no
	 * sync info is loaded, and only the begin-date branch can add a timestamp.
	 */
	@Override
	protected XmlElement getRequest(SyncParams syncParams, 
									  IJeevesDao clientDao, 
									  IJeevesDao ibankDao,
	                                  ClientRequests awaitRequests, 
	                                  List<ServerResponse> actionInfoList) throws Exception {
		XmlElement xmlRoot = new XmlElement("sync");
		Handler.writeLog("Синхронизация: Создание запроса: Синхронизация документов");
		
		ClientSyncInfo clientSyncInfo = clientDao == null ? null : clientDao.loadClientSyncInfo();
		XmlElement xmlHeader = prepareHeader(clientSyncInfo, syncParams);
		
		// A stored docsTimestamp wins. When sync info exists but has none, the sync timestamp from
		// syncParams is used. The assignment sits inside the condition, so timestamp stays null
		// whenever clientSyncInfo is null.
		String timestamp = null;
		if (clientSyncInfo != null && (timestamp = clientSyncInfo.docsTimestamp) == null) {
			timestamp = syncParams.getSyncTimestamp();
		}
		if (clientSyncInfo != null && timestamp != null) {
			XmlElement docTimestamp = new XmlElement("doc");
			docTimestamp.setAttribute("timestamp", timestamp);
			xmlHeader.addChild(docTimestamp);
			Handler.writeLog("TIMESTAMP: " + timestamp);
		} else if (syncParams.getDocsBeginDate() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");			
			XmlElement docTimestamp = new XmlElement("doc");
			docTimestamp.setAttribute("timestamp", dateFormat.format(syncParams.getDocsBeginDate()));
			docTimestamp.setAttribute("isFirstDocSync", true);
			xmlHeader.addChild(docTimestamp);
			Handler.writeLog("TIMESTAMP: " + dateFormat.format(syncParams.getDocsBeginDate()));
			Handler.writeLog("isFirstDocSync: true");
		}
		
		
		
		xmlRoot.addChild(xmlHeader);
		Handler.writeLog("[ClientRequ] : Заголовок запроса : " + xmlHeader);
		
		XmlElement xmlBody = new XmlElement("body");
		RequestFactory rf = new RequestFactory();
		
		// The gatherer writes pending transactions straight into xmlBody, and only then is the
		// element returned by addDocs appended. This order puts the transactions ahead of the
		// documents in the body.
		ClientRequestDocumentGatherer clientRequestDocumentGatherer =
			new ClientRequestDocumentGatherer(actionInfoList,
					syncParams.getTimeLabel(),
					awaitRequests,
					clientDao);
		
		clientRequestDocumentGatherer.addTransactions(rf, xmlBody);
		xmlBody.addChild(clientRequestDocumentGatherer.addDocs(rf));

		xmlRoot.addChild(xmlBody);
		Handler.writeLog("Синхронизация: Запрос создан: Синхронизация документов");
		Handler.writeLog("[ClientRequ] : Запрос : " + xmlRoot);
		return xmlRoot;
	}

	/**
	 * Reads nothing itself. It fills the id maps and registers the handlers that run when the
	 * parser reaches each node. When is1uuro is true the maps are not loaded and start empty, so
	 * every lookup by external id in the handlers misses unless an earlier handler in this pass
	 * has added the entry.
	 */
	@Override
	protected void processServerResponse(final ClientSyncInfo clientSyncInfo,
			boolean is1uuro,
			final XmlFileParser parser, 
			final List<ServerResponse> actionInfoList,
			final ClientRequests awaitRequests, 
			final IJeevesDao clientDao, 
			IJeevesDao ibankDao) throws Exception {

		// extId2intId maps a server document id to the local document oid. extId2MapId maps the
		// same server id to the oid of the IdMapClass row that records the pair, so a delete can
		// remove that row as well. The two maps are always updated together.
		final Map<String, Long> extId2intId = new HashMap<String, Long>();
		final Map<String, Long> extId2MapId = new HashMap<String, Long>();

		if (!is1uuro) {
			List<IdMapClass> lst = clientDao.list(IdMapClass.class);
			for (IdMapClass i : lst) {
				extId2intId.put(i.ExternalId, i.InternalId);
				extId2MapId.put(i.ExternalId, i.oid);
			}
			Handler.writeLog("Служебные таблицы заполнены");
		}

		// Answers to queued client requests are handled by processAnswDoc, which resolves each
		// answer through awaitRequests. Nothing happens when rootNode is null.
		parser.addNodeListener("answ/doc", new AbstractNodeHandler(true) {
			@Override
			public void handle(XmlElement rootNode,
					Enumeration<XmlElement> elements) throws Exception {
				if(rootNode != null) {
				processAnswDoc(elements, awaitRequests, extId2intId, extId2MapId,
						clientDao, actionInfoList);
				}
			} 
		});

		// Documents, attachments and certificate lists pushed by the server go to processDocs. It
		// is the only handler that receives ibankDao, which it needs for certificates.
		parser.addNodeListener("body/doc", new AbstractNodeHandler(true) {
			@Override
			public void handle(XmlElement rootNode,
					Enumeration<XmlElement> elements) throws Exception {
					if(rootNode != null) {
						processDocs(elements, extId2intId, extId2MapId,
								clientDao, ibankDao, actionInfoList);
					}

			}
		});

		// Links are matched through extId2intId, so a link whose ends are not mapped by the time
		// this runs is skipped.
		parser.addNodeListener("body/links", new AbstractNodeHandler(true) {
			@Override
			public void handle(XmlElement rootNode,
					Enumeration<XmlElement> elements) throws Exception {
				if (rootNode != null) {
				processLinks(elements, extId2intId, clientDao);
				}
			}
		});

		
		// Stores the new timestamp in the clientSyncInfo object passed in. getRequest reads
		// docsTimestamp from the loaded sync info to choose the timestamp for the next request.
		parser.addNodeListener("header/docTimestamp", new AbstractNodeHandler(false) {
			@Override
			public void handle(XmlElement rootNode,
					Enumeration<XmlElement> elements) throws Exception {
				if (rootNode != null) {
				clientSyncInfo.docsTimestamp = rootNode.getContent();
				}
			}
		});
	}
	
	/**
	 * Each answer's id attribute is looked up in awaitRequests to get the action of the original
	 * request. A code other than "0", or a missing code, takes the failure branch: it builds a
	 * description, undoes the local change where one is tracked and adds an insert plus "ERR"
	 * update pair. Code "0" dispatches to the per-action method. An unknown action throws
	 * SinkerException 4 in either branch. The failure switch has no case for delete_attach or
	 * save_rcpt, so a failed answer of those kinds also throws.
	 */
	private void processAnswDoc(Enumeration<XmlElement> elements,
			ClientRequests awaitRequests, Map<String, Long> extId2intId,
			Map<String, Long> extId2MapId, IJeevesDao clientDao,
			List<ServerResponse> actionInfoList) throws Exception {
		if (elements == null) {
			return;
		}
		Handler.writeLog("[ServerResp] : processAnswDoc answers [XML].");
		// Opens the "PSSP-Answ" progress entry; the summary at the end updates it to OK with the
		// counters.
		actionInfoList.add(ActionInfo.makeInsert(
				"PSSP-Answ", Messages.get("ProcessServerResp")));

		Session session = new Session(clientDao);
		session.updateSentObjectInSession(false);

		// These counters feed the summary. Answers for attachments, recipients, links and read
		// marks are not counted.
		int added = 0;
		int updated = 0;
		int deleted = 0;
		int signed = 0;
		int changeStatus = 0;
		
		while (elements.hasMoreElements()) {
			XmlElement xmlAnsw = elements.nextElement();
			String action = awaitRequests.getType(xmlAnsw
					.getStringAttribute("id"));
			
			Handler.writeLog("[ServerResp] : processAnswDoc name --> " + action);
			
			if (!"0".equals(xmlAnsw.getStringAttribute("code"))) {
				String docDescription;
				if (!"link".equals(action) && !"unlink".equals(action)) {
					String linkedDescription = null;
					String documentNum = null;
					String documentDate = null;
					String docId;
					Long oid;
					// Resolves the document the request was about. A request that carries an
					// external id is resolved through extId2intId; otherwise the local oid stored
					// with the request is used. The same lookup recurs throughout this class.
					if ((docId = awaitRequests.getExtDocId(xmlAnsw.getStringAttribute("id"))) == null) {
						oid = awaitRequests.getIntDocId(xmlAnsw.getStringAttribute("id"));
					} else {
						oid = extId2intId.get(docId);
					}

					PersistentDocument document = null;
					// The document is loaded only when the oid belongs to the document schema. For
					// any other object, linkedDescription, documentNum and documentDate stay null.
					if (clientDao.getSchemaId(oid.longValue()) == clientDao.getSchemaId(PersistentDocument.class)) {
						document = clientDao.loadDocumentById(oid);
						String docType = document.getType();
						linkedDescription = Handler.getDocDefenition(docType).getStringAttribute("description", "?");

						// The number is preferred. The date is read only when there is no number,
						// so the description gets at most one suffix.
						documentNum = document.getStringValue("NUM_DOC");
						if (documentNum == null) {
							documentDate = document.getStringValue("DATE_DOC");
						}
					}
					switch (action) {
					case "sign_doc" :
						docDescription = Messages.get("SignDocument", new Object[] {linkedDescription});
						Handler.writeLog("Подпись док-та. Ошибка. " + xmlAnsw);
						// A failed sign is rolled back locally unless the answer is marked
						// transaction="true" or the document is "doc/channels_settings". A
						// document that could not be loaded still gets rolled back.
						if (!"true".equals(xmlAnsw.getStringAttribute("transaction"))) {
							if (document == null
									|| !"doc/channels_settings".equals(document.getType())) {
								unsignDocument(xmlAnsw.getStringAttribute("id"),
										awaitRequests, extId2intId, clientDao);
							}
						}
						break;
					case "delete_doc" :
						docDescription = Messages.get("DeleteDocument", new Object[] {linkedDescription});
						Handler.writeLog("Удаление док-та. Ошибка. " + xmlAnsw);
						break;
					case "update_doc" :
						docDescription = Messages.get("SaveDocument", new Object[] {linkedDescription});
						Handler.writeLog("Обновление док-та. Ошибка. " + xmlAnsw);
						break;
					case "insert_doc" :
						docDescription = Messages.get("SaveNewDocument", new Object[] {linkedDescription});
						Handler.writeLog("Вставка док-та. Ошибка. " + xmlAnsw);
						break;
					case "insert_attach" :
						docDescription = xmlAnsw.getStringAttribute("message");
						Handler.writeLog("Сохранение вложений. Ошибка. " + xmlAnsw);
						break;
					case "read" :
						docDescription = Messages.get("DocumentReaded", new Object[] {linkedDescription});
						Handler.writeLog("Установка отметки о прочтении. Ошибка. "
								+ xmlAnsw);
						break;
					case "change_doc_state" :
						docDescription = Messages.get("ChangeDocumentState", new Object[] {linkedDescription});
						Handler.writeLog("Изменение статуса док-та. Ошибка. "	+ xmlAnsw);
						unChangeDocumentState(xmlAnsw.getStringAttribute("id"),
							awaitRequests, extId2intId, clientDao);
						break;
					// Throwing here ends processing, so the answers after an unknown action are
					// never applied.
					default :
						Handler.writeLog(Messages.get("ServerRespError") + xmlAnsw);
						throw new SinkerException(4,
								Messages.get("ServerRespError"));
					}
					if(null != documentNum){
						docDescription = docDescription + " N " + documentNum;
					} else if(null != documentDate){
						docDescription = docDescription + " от " + documentDate;
					}
				} else {
					String docId;
					Long oid;
					if ((docId = awaitRequests.getExtDocId(xmlAnsw
							.getStringAttribute("id"))) == null) {
						oid = awaitRequests.getIntDocId(
								xmlAnsw.getStringAttribute("id"));
					} else {
						oid = extId2intId.get(docId);
					}
					DocLinks links = (DocLinks) clientDao.load(oid.longValue());
					PersistentDocument document = clientDao.loadDocumentById(links.linkedId);
					String docType = document.getType();
					String linkedDescription = Handler.getDocDefenition(docType).getStringAttribute("description", "?");

					docDescription = Messages.get("LinkingDocuments") + " "
							+ "\"" + linkedDescription + "\"";
					if ("link".equals(action)) {
						Handler.writeLog("Прилинковка документов("
								+ linkedDescription + "). Ошибка. " + xmlAnsw);
						clientDao.deleteOrm(oid);
					} else if ("unlink".equals(action)) {
						Handler.writeLog("Отлинковка документов("
								+ linkedDescription + "). Ошибка. " + xmlAnsw);
						links.xstatus = 0L;
						clientDao.updateOrm(links);
					}
					clientDao.deleteReplicationStatus(oid.longValue());
				}

				// Every failure yields two entries with the same "REQU"+request id key: an insert
				// carrying the description, then an update to "ERR" carrying the server's message.
				actionInfoList.add(ActionInfo.makeInsert("REQU"
						+ xmlAnsw.getStringAttribute("id"), docDescription));

				ServerResponse serverResponse = ActionInfo.makeUpdate("REQU"
						+ xmlAnsw.getStringAttribute("id"), "ERR",
						Messages.get("Error"), xmlAnsw
								.getStringAttribute("message"));
				// The oid is resolved again so document info can be attached to the error. For
				// link answers it is a DocLinks oid, which fails the schema check, so no document
				// info is added.
				if (serverResponse.data instanceof ActionInfo) {
					ActionInfo actionInfo = (ActionInfo) serverResponse.data;
					String docId;
					Long oid;
					if ((docId = awaitRequests.getExtDocId(xmlAnsw
							.getStringAttribute("id"))) == null) {
						oid = awaitRequests.getIntDocId(
								xmlAnsw.getStringAttribute("id"));
					} else {
						oid = extId2intId.get(docId);
					}
					if (clientDao.getSchemaId(oid.longValue()) == clientDao
							.getSchemaId(PersistentDocument.class)) {
						PersistentDocument document = clientDao
								.loadDocumentById(oid);
						ClientSyncInfo clientInfo = clientDao
								.load(ClientSyncInfo.class);
						actionInfo.setDocumentInfo(new ActionInfo.DocumentInfo(
								document.getType(), oid.toString(),
								clientInfo.clientId));
					}
				}
				actionInfoList.add(serverResponse);

			} else {
				switch (action) {
					case "delete_doc" :
						deleteDocument( xmlAnsw,
						 						awaitRequests,
						 						extId2intId, 
						 						extId2MapId, 
						 						clientDao);
						++deleted;
						break;
					case "insert_doc" :
						PersistentDocument savedDocument = insertDocument(xmlAnsw,
						 						awaitRequests, 
						 						extId2intId, 
						 						extId2MapId, 
						 						clientDao);
						++added;
						// processDraftError runs after the document has been saved and counted as
						// added. If the answer also carries ERROR_TO_DRAFT, an ERR entry is still
						// added for this request.
						processDraftError(xmlAnsw, actionInfoList, savedDocument);
						break;
					case "update_doc" :
						savedDocument = updateDocument( xmlAnsw,
						 				awaitRequests, 
						 				extId2intId, 
						 				clientDao);
						++updated;
						processDraftError(xmlAnsw, actionInfoList, savedDocument);
						break;
					case "sign_doc" :
						signDocument(   xmlAnsw,
						 			awaitRequests, 
						 			extId2intId, 
						 			clientDao
						 			);
						++signed;
						break;
					case "insert_attach" :
						insertAttach(   xmlAnsw,
							awaitRequests, 
							extId2intId, 
							clientDao);
						break;
					case "delete_attach" :
						deleteAttach(   xmlAnsw,
						 				awaitRequests, 
						 				extId2intId, 
						 				clientDao);
						break;
					case "save_rcpt" :
						saveRecipients( xmlAnsw,
						 				awaitRequests, 
						 				extId2intId,
						 				clientDao);
						break;
					case "change_doc_state" :
						changeDocumentState( xmlAnsw,
							awaitRequests, 
							extId2intId,
							clientDao);
						++changeStatus;
						break;
					case "link" :
						addDocLinks( xmlAnsw, awaitRequests, clientDao);
						// Logs what awaitRequests holds for this request id once the link answer
						// has been applied.
						Handler.writeLog(awaitRequests.toString(xmlAnsw.getStringAttribute("id")));
						break;
					case "unlink" :
						deleteDocLinks(xmlAnsw, awaitRequests, clientDao);
						break;
					case "read" :
						readDocument(xmlAnsw, awaitRequests, extId2intId, clientDao);
						break;
					default :
						throw new SinkerException(4,
								Messages.get("ServerRespError"));
				}
			}
		}
		// The message text gets four counters, while the progress value also includes
		// changeStatus. For example, two inserts and one sign give the value "2/0/0/1/0".
		String summaryNewDocsInfo = Messages.get("SyncStateInfo_2", new Object[] {
			Integer.toString(added),
			Integer.toString(updated),
			Integer.toString(deleted),
			Integer.toString(signed)});
		actionInfoList.add(ActionInfo.makeUpdate("PSSP-Answ", "OK", added
				+ "/" + updated + "/" + deleted + "/" + signed + "/" 
				+ changeStatus,
				summaryNewDocsInfo));
		Handler.writeLog("На сервере добавлено: " + added + ", обновлено: " + updated
				+ ", удалено: " + deleted + ", подписано: " + signed + ", изменено статусов у : " + changeStatus + " документов");
	}
	

	/**
	 * Dispatches on the element name: delete, update, delete_attach, insert_attach and
	 * certificates. Any other name throws SinkerException 4 and stops processing. Document counts
	 * are reported under "PSSP-1".
	 */
	private void processDocs(Enumeration<XmlElement> elements,
			Map<String, Long> extId2intId, Map<String, Long> extId2MapId,
			IJeevesDao clientDao, IJeevesDao ibankDao,
			List<ServerResponse> actionInfoList) throws Exception {
		if (elements == null) {
			return;
		}
		actionInfoList.add(ActionInfo.makeInsert("PSSP-1",
				Messages.get("ProcessServerDocs")));
		int added = 0;
		int updated = 0;
		int deleted = 0;
		while (elements.hasMoreElements()) {
			XmlElement xmlDoc = elements.nextElement();
			String name = xmlDoc.getName();
			Handler.writeLog("[ServerResp] : processDocs (Обработка новых документов) : " + name);
			// Only documents already mapped locally are deleted; an unknown id is ignored and not
			// counted. All links where the document is on either side are removed along with their
			// replication statuses. Then the document, its replication status, its IdMapClass row
			// and both map entries are removed.
			if ("delete".equals(name)) {
				String id = xmlDoc.getStringAttribute("id");
				Long oid = extId2intId.get(id);
				if (oid != null) {
					Handler.writeLog(" Удаление: " + xmlDoc);
					Long linkedId;
					Long targetId;
					// Each link is classified by which side equals oid. Only that side is passed
					// to the list and delete calls, with null for the other.
					for (DocLinks docLinks : getDocLinks(clientDao, oid)) {
						linkedId = null;
						targetId = null;						
						if (docLinks.linkedId == oid.longValue()) {
							Handler.writeLog(" Удаление линка linkedId = " + docLinks.linkedId);
							linkedId = oid;
						} else {
							Handler.writeLog(" Удаление линка targetId = " + docLinks.targetId);
							targetId = oid;
						}
						List<DocLinks> lst = clientDao.listDocLinks(linkedId, targetId);
						for (DocLinks link : lst) {
							clientDao.deleteReplicationStatus(link.oid.longValue());
						}
						clientDao.deleteDocLinks(linkedId, targetId);
					}
					clientDao.deleteOrm(oid);

					Handler.writeLog(" Удален документ");
					clientDao.deleteReplicationStatus(oid.longValue());
					// extId2MapId is expected to hold id whenever extId2intId does, since both are
					// filled and cleared together.
					clientDao.deleteOrm(extId2MapId.get(id).longValue());
					Handler.writeLog(" Удалены ссылки");
					extId2intId.remove(id);
					extId2MapId.remove(id);
					++deleted;
				}
			} else if ("update".equals(name)) {
				Handler.writeLog(" Обновление: " + xmlDoc);
				// из одного потока читаются сначала заголовок, затем содержимое документа
				ByteArrayInputStream contentStream = new ByteArrayInputStream(xmlDoc
						.getContent().getBytes("Cp1251"));
				// The two calls read consecutive records from one stream. Swapping them would
				// parse the body as the header.
				TypedContent headerContent = ContentConverter
						.toTypedContentWithType(contentStream);
				TypedContent typedContentFull = ContentConverter
						.toTypedContentWithType(contentStream);

				ContentMeta contentDef = ContentConverter
						.getDocDef(xmlDoc.getStringAttribute("type"));
				// An unknown document type is skipped and not counted.
				if (contentDef != null) {
					typedContentFull.setType(contentDef.getType());
					PersistentDocument object = new PersistentDocument();
					// OWNER_ID, ST and V must be numeric. parseLong or parseInt throws
					// NumberFormatException on a missing or non-numeric value, which ends
					// processing of the whole element list.
					object.setOwnerId(Long.parseLong(headerContent
							.get("OWNER_ID")));
					object.setType(contentDef.getType());
					object.setContent(ContentConverter
							.fromTypedContent(typedContentFull, false));
					String id = xmlDoc.getStringAttribute("id");
					object.setExternalID(id);
					int stat = Integer.parseInt(headerContent
							.get("ST"));
					object.setStatus(stat);

					Handler.writeLog("[ServerResp] : processDocs (Новый документ) [ST] --> " + headerContent.get("ST"));

					object.setVersion(Integer.parseInt(headerContent
							.get("V")));
					object.setAttribule("H", headerContent
							.get("H"));
					object.setAttribule("SGS", headerContent
							.get("SGS"));
					
					String docTypeName = object.getType();
					String readFlag = headerContent.get("R");
					
					if("1".equals(readFlag) && READABLE_DOCUMENTS.contains(docTypeName)) {
						object.setAttribule("R", "1");
					}
					
					String signGroupsMask = headerContent
							.get("SGM");
					// SGM is optional; a null or empty mask leaves the sign groups at the new
					// object's default.
					if (signGroupsMask != null && signGroupsMask.length() != 0) {
						object.setSignGroups(Integer
								.parseInt(signGroupsMask));
					}
					object.setAttribule("M", headerContent
							.get("M"));

					object.setAttribule("C", headerContent
							.get("C"));

					object.setAttribule("CC",
							headerContent.get("CC"));

					object.setAttribule("OWN",
							headerContent.get("OWN"));

					object.setAttribule("RCPT",
							headerContent.get("RCPT"));

					object.setAttribule("BID",
							headerContent.get("BID"));

					object.setAttribule(
							"OA",
							headerContent
									.get("OA"));
					Handler.writeLog("[ServerResp] : ST = " + headerContent.get("ST"));

					// A new external id is inserted with its IdMapClass row and registered in both
					// maps. A known id replaces the stored document under the old oid. The object
					// is built from scratch, so the local "A" attachment list must be copied
					// across or it would be lost. Only a version change counts as an update. The
					// pending replication status is dropped, so a local edit is not resent over
					// the server's version.
					Long oid = extId2intId.get(id);
					if (oid == null) {
						oid = clientDao.insertOrm(object);
						Long idForMap = clientDao
								.insertOrm(new IdMapClass(id, oid));
						extId2intId.put(id, oid);
						extId2MapId.put(id, idForMap);
						++added;
						Handler.writeLog(" Документ вставлен");
					} else {
						PersistentDocument oldObject = clientDao
								.loadDocumentById(oid);
						object.setAttribule(
								"A",
								oldObject.getAttribule("A"));
						object.oid = oldObject.oid;
						clientDao.updateOrm(object);
						Handler.writeLog("[ServerResp] : processDocs (Документ существует-обновляем)[old ST] --> " + oldObject.getStatus());
						Handler.writeLog("[ServerResp] : processDocs (Документ существует-обновляем)[per ST] --> " + object.getStatus());

						if (oldObject.getVersion() != object.getVersion()) {
							++updated;
						}
						clientDao.deleteReplicationStatus(oid.longValue());
						Handler.writeLog(" Документ обновлен");
					}
					// Status 6 adds a "REJECT"+id entry. The text is the type description, " N "
					// plus the number, " от " plus the date, and the server's M message on a new
					// line, each part only when non-empty. Field values are looked up by the
					// field's numeric id turned into a string, not by the field name.
					if (stat == 6) {
						StringBuilder sb = new StringBuilder(
								contentDef.getDescription());
						ContentField docNum = contentDef
								.getField("NUM_DOC");
						ContentField docDate = contentDef
								.getField("DATE_DOC");
						String num;
						if (docNum != null
								&& StringUtils
										.isNotEmpty(num = typedContentFull
												.get(String.valueOf(docNum
														.getId())))) {
							sb.append(" N ").append(num);
						}
						String date;
						if (docDate != null
								&& StringUtils
										.isNotEmpty(date = typedContentFull
												.get(String.valueOf(docDate
														.getId())))) {
							sb.append(" от ").append(date);
						}

						String msg;
						if (StringUtils.isNotEmpty(msg = headerContent.get("M"))) {
							sb.append("\n").append(msg);
						}
						ServerResponse response = ActionInfo.makeUpdate(
								"REJECT" + id, "OK", "", sb.toString());
						if (response.data instanceof ActionInfo) {
							ActionInfo actionInfo = (ActionInfo) response.data;
							ClientSyncInfo clientInfo = clientDao
									.load(ClientSyncInfo.class);
							actionInfo.setDocumentInfo(new ActionInfo.DocumentInfo(
									contentDef.getType(), extId2intId.get(id)
											.toString(), clientInfo.clientId));
						}
						actionInfoList.add(response);
					} else if(stat == 11 
							&& "doc/letter".equals(object.getType())) {
						// вставка нового письма
						ServerResponse response = ActionInfo.makeUpdate(
								"INBOX" + id, "OK", "", typedContentFull.get("5"));
						if (response.data instanceof ActionInfo) {
							ActionInfo actionInfo = (ActionInfo) response.data;
							ClientSyncInfo clientInfo = clientDao
									.load(ClientSyncInfo.class);
							actionInfo.setDocumentInfo(new ActionInfo.DocumentInfo(
									contentDef.getType(), extId2intId.get(id)
											.toString(), clientInfo.clientId));
						}
						actionInfoList.add(response);						
					}
				}
			} else if ("delete_attach".equals(name)) {
				String docId = xmlDoc.getStringAttribute("doc_id");
				String nameAttach = xmlDoc.getStringAttribute("name");
				Handler.writeLog(MessageFormat.format(
                						"Удаление вложения: doc_id={0}, name={1}",
                						docId, nameAttach));
				Long oid = extId2intId.get(docId);
				if (oid == null) {
					throw new SinkerException(4,
							Messages.get("NoDoc", docId));
				}
				PersistentDocument document = clientDao
						.loadDocumentById(oid);
				StringBuilder buf = new StringBuilder();
				String attach = document
						.getAttribule("A");
				if (attach != null && attach.length() > 0) {
					List<Content> list = ContentConverter.toContentList(attach);
					for (Content a : list) {
						if (!a.get("NAME").equals(nameAttach)) {
							buf.append(ContentConverter.toDocumentString(a));
						} else {
							clientDao.deleteOrm(Long.valueOf(a.get("ID")));
						}
					}
				}
				document.setAttribule("A", buf.toString());
				clientDao.updateOrm(document);
			} else if ("insert_attach".equals(name)) {
				String id = xmlDoc.getStringAttribute("id");
				String docId = xmlDoc.getStringAttribute("doc_id");
				String nameAttach = xmlDoc.getStringAttribute("name");
				String typeAttach = xmlDoc.getStringAttribute("content_type");
				Handler.writeLog(MessageFormat.format("Сохранение вложения: id={0}, doc_id={1}, name={2}, content-type={3}", id,
						docId, nameAttach, typeAttach));
				Long oid = extId2intId.get(docId);
				if (oid == null) {
					throw new SinkerException(4,
							Messages.get("NoDoc", docId));
				}
				PersistentDocument document = clientDao
						.loadDocumentById(oid);
				document.oid = oid;

				// The payload is Base64. A "doc/attach" payload is stored as raw bytes; any other
				// type is parsed as typed content and re-serialized in Cp1251. SIZE records the
				// decoded length, which can differ from the stored length for non-raw types.
				byte[] data = Base64Encoder.decode(xmlDoc.getContent());
				Attachment attachment = new Attachment();
				if ("doc/attach".equals(typeAttach)) {
					attachment.setBytes(data);
				} else {
					attachment.setBytes(ContentConverter
							.toDocumentString(
									ContentConverter
											.toTypedContentWithType(new ByteArrayInputStream(
													data)))
							.getBytes("Cp1251"));
				}

				attachment.externalId = id;
				attachment.setType(typeAttach);
				Long idAttach = clientDao.insertOrm(attachment);

				TypedContent aContent = new TypedContent("");
				aContent.put("ID", idAttach.toString());
				aContent.put("NAME", nameAttach);
				aContent.put("SIZE",
						Integer.toString(data.length));

				String attach = document
						.getAttribule("A");
				if (attach == null) {
					attach = "";
				}
				// The new entry is appended after the existing "A" text. The document is saved
				// only inside sortAttach, which reorders the entries before saving.
				ByteArrayOutputStream docAttach = new ByteArrayOutputStream();
				docAttach.write(attach.getBytes("Cp1251"));
				ContentConverter.toOutputStreamForAttach(aContent, docAttach);
				document.setAttribule("A",
						docAttach.toString("Cp1251"));
				sortAttach(document, clientDao);
				
			} else if("certificates".equals(name)) {
				// Certificate lists are written through ibankDao, not clientDao.
				syncNonClientCertificates(ibankDao, xmlDoc);
			} else {
				throw new SinkerException(4,
						Messages.get("ServerRespError"));
			}
		}

		String summaryNewDocsInfo = Messages.get("SyncStateInfo_3", new Object[] {
				Integer.toString(added),
				Integer.toString(updated),
				Integer.toString(deleted)});
		
		actionInfoList.add(ActionInfo.makeUpdate("PSSP-1", "OK", added + "/"
				+ updated + "/" + deleted, summaryNewDocsInfo));
		Handler.writeLog("На клиенте добавлено: " + added + ", обновлено: " + updated
				+ ", удалено: " + deleted + " документов");
	}
		
	
	/**
	 * A "link" element inserts a link; any other name counts as a removal. Ids in the XML are
	 * server ids and are mapped to local oids; the element is skipped if either end is unknown.
	 * Rows that listDocLinks returns for the pair with these arguments are deleted first. For
	 * "link", the parsed object is then reused with its ids replaced by the local oids and
	 * inserted.
	 */
	private void processLinks(Enumeration<XmlElement> elements,
			Map<String, Long> extId2intId, 
			IJeevesDao clientDao) throws CountersException {
		if (elements == null) {
			return;
		}

		int allreceived = 0;
		int allremoved = 0;
		
		while (elements.hasMoreElements()) {
			XmlElement nextElement = elements.nextElement();
			String linkAction = nextElement.getName();
			DocLinks dl = DocLinks.fromXML(nextElement);
			Long linkedId = extId2intId.get(Long.toString(dl.linkedId));
			Long targerId = extId2intId.get(Long.toString(dl.targetId));
			if (linkedId == null || targerId == null) {
				continue;
			}
			
			List<DocLinks> lst = clientDao.listDocLinks(linkedId, targerId, null,
					Long.valueOf(Status.DELETED_LOCAL.intValue()));

			for (DocLinks l : lst) {
				clientDao.deleteOrm(l.oid);				
			}
			if ("link".equals(linkAction)) {
				allreceived++;
				dl.linkedId = linkedId;
				dl.targetId = targerId;
				clientDao.insertOrm(dl);
			} else {
				allremoved++;
			}
		}
		
		Handler.writeLog("Линков получено - " + allreceived);
		Handler.writeLog("Линков удалено - " + allremoved);
	}
	
	/**
	 * Rollback after a failed change_doc_state. A document never sent to the server, or one in
	 * ON_SUBMIT_LOCAL, reverts to NEW_LOCAL with a SAVE history line. The document is saved either
	 * way.
	 */
	private void unChangeDocumentState(String id,
			ClientRequests awaitRequests, 
			Map<String, Long> extId2intId,
			IJeevesDao clientDao) throws Exception {
		String docId;
		Long oid;
		if ((docId = awaitRequests.getExtDocId(id)) == null) {
			oid = awaitRequests.getIntDocId(id);
		} else {
			oid = extId2intId.get(docId);
		}
		PersistentDocument doc = clientDao.loadDocumentById(oid);
		if (doc.getExternalID() == null
				|| Status.valueOf(doc.status) == Status.ON_SUBMIT_LOCAL) {
			String history = doc.getAttribule("H");
			History hs = new History();
			hs.setActionTime(new Date());
			Status status = Status.NEW_LOCAL;
			hs.setStatus(status);
			hs.setActionType(ActionType.SAVE);
			doc.setAttribule("H",
					(history + "\n" + hs.generateDocsHistory()));
			doc.setStatus(status.intValue());
		}
		clientDao.updateOrm(doc);
		ReplicationStatus repl;
		// "insert.change_status" becomes "insert", and any other status becomes "update", so the
		// document stays queued as a plain insert or update without the state change.
		if ((repl = clientDao.loadReplicationStatus(oid)) != null) {
			if ("insert.change_status".equals(repl.status)) {
				repl.status = "insert";
			} else {
				repl.status = "update";
			}
			clientDao.updateOrm(repl);
		}
		Handler.writeLog("Сброшено изменение статуса док-та по запросу: " + id);
	}

	/**
	 * The answer content is typed content carrying ST, V and H. The document is resolved through
	 * its external id only. The non-28 path removes the same records as a server-pushed delete in
	 * processDocs, but leaves the document's links in place.
	 */
	private void deleteDocument(XmlElement xmlAnsw,
			ClientRequests awaitRequests,
			Map<String, Long> extId2intId,
			Map<String, Long> extId2MapId,
			IJeevesDao clientDao) throws Exception {
		Handler.writeLog("[ServerResp] : DELETE");
		TypedContent ansContent = ContentConverter
				.toTypedContentWithType(new ByteArrayInputStream(xmlAnsw
						.getContent().getBytes("Cp1251")));
		String docId = awaitRequests.getExtDocId(xmlAnsw
				.getStringAttribute("id"));
				Long oid = extId2intId.get(docId);
				int ansStatus;
				// при статусе 28 в ответе документ не удаляется, а обновляется
				if ((ansStatus = Integer
						.parseInt(ansContent.get("ST"))) == 28) {
					PersistentDocument doc = clientDao.loadDocumentById(oid);
					doc.setStatus(Integer.parseInt(ansContent
							.get("ST")));
					doc.setVersion(Integer.parseInt(ansContent
							.get("V")));
					doc.setAttribule("H", ansContent
							.get("H"));
					clientDao.updateOrm(doc);
					clientDao.deleteReplicationStatus(oid.longValue());
					Handler.writeLog("Изменен статус док-та по запросу c id: "
							+ xmlAnsw.getStringAttribute("id") + " и ответу: "
							+ xmlAnsw);
				} else {

					clientDao.deleteOrm(oid);
					clientDao.deleteReplicationStatus(oid.longValue());
					clientDao.deleteOrm(extId2MapId.get(docId).longValue());
					extId2intId.remove(docId);
					extId2MapId.remove(docId);
					Handler.writeLog("Удален док-т по запросу c id: "
							+ xmlAnsw.getStringAttribute("id") + " и ответу: "
							+ xmlAnsw);
		}
	}

	/**
	 * The local oid stored with the request becomes linked to the server's new ID. ST, V, H, SGS,
	 * M and BID are copied from the answer. For types starting with "doc/delivery", a non-empty
	 * CHID is stored in CHANNEL_ID. Both maps and a new IdMapClass row are filled, and the
	 * replication status is dropped. The document is returned for processDraftError.
	 */
	private PersistentDocument insertDocument(XmlElement xmlAnsw,
			ClientRequests awaitRequests,
			Map<String, Long> extId2intId,
			Map<String, Long> extId2MapId,
			IJeevesDao clientDao) throws Exception {
		Handler.writeLog("[ServerResp] : INSERT");
		TypedContent ansContent = ContentConverter
				.toTypedContentWithType(new ByteArrayInputStream(xmlAnsw
						.getContent().getBytes("Cp1251")));
		Long newId = awaitRequests.getIntDocId(xmlAnsw
				.getStringAttribute("id"));
		PersistentDocument doc = clientDao.loadDocumentById(newId);
		String id = ansContent.get("ID");
		doc.setExternalID(id);
		doc.setStatus(Integer.parseInt(ansContent.get("ST")));
		doc.setVersion(Integer.parseInt(ansContent.get("V")));
		doc.setAttribule("H",
				ansContent.get("H"));
		doc.setAttribule("SGS",
				ansContent.get("SGS"));
		doc.setAttribule("M",
				ansContent.get("M"));
		doc.setAttribule("BID",
				ansContent.get("BID"));
		String bankId;
		String docType;
		if ((docType = doc.getType()).startsWith("doc/delivery")
				&& (bankId = ansContent.get("CHID")) != null
				&& !bankId.isEmpty()) {
			doc.setStringValue("CHANNEL_ID", bankId);
		}
		clientDao.updateOrm(doc);
		extId2intId.put(id, newId);
		extId2MapId.put(id, clientDao.insertOrm(new IdMapClass(id, newId)));
		clientDao.deleteReplicationStatus(newId.longValue());
		Handler.writeLog("Добавлен док-т по запросу c id: "
				+ xmlAnsw.getStringAttribute("id") + " и ответу: " + xmlAnsw);
		return doc;
	}

	/**
	 * Applies the server's status, version, history, sign data, messages and BID to an already
	 * mapped document. Unlike an update pushed through processDocs, the document's content is not
	 * replaced, so the local body stays.
	 */
	private PersistentDocument updateDocument(XmlElement xmlAnsw,
			ClientRequests awaitRequests,
			Map<String, Long> extId2intId,
			IJeevesDao clientDao) throws Exception {
		Handler.writeLog("[ServerResp] : UPDATE");
		TypedContent ansContent = ContentConverter
				.toTypedContentWithType(new ByteArrayInputStream(xmlAnsw
						.getContent().getBytes("Cp1251")));
		String docId = awaitRequests.getExtDocId(xmlAnsw
				.getStringAttribute("id"));
		Long oid = extId2intId.get(docId);
		PersistentDocument doc = clientDao.loadDocumentById(oid);
		doc.setStatus(Integer.parseInt(ansContent.get("ST")));
		
		Handler.writeLog("[ServerResp] : UPDATE-->ST = " + ansContent.get("ST"));
		
		doc.setVersion(Integer.parseInt(ansContent.get("V")));
		doc.setAttribule("H",
				ansContent.get("H"));
		doc.setAttribule("SGS",
				ansContent.get("SGS"));
		String signGroupsMask;
		if ((signGroupsMask = ansContent.get("SGM")) != null
				&& signGroupsMask.length() != 0) {
			doc.setSignGroups(Integer.parseInt(signGroupsMask));
		}
		doc.setAttribule("M",
				ansContent.get("M"));
		doc.setAttribule("C",
				ansContent.get("C"));
		doc.setAttribule("CC",
				ansContent.get("CC"));
		doc.setAttribule("BID", ansContent.get("BID"));
		clientDao.updateOrm(doc);
		clientDao.deleteReplicationStatus(oid.longValue());
		Handler.writeLog("Обновлен док-т по запросу c id: "
				+ xmlAnsw.getStringAttribute("id") + " и ответу: " + xmlAnsw);
		return doc;
	}
	
	/**
	 * Copies the same answer fields as updateDocument. Unlike updateDocument, it can also resolve
	 * a document that has no external id through the request's local oid.
	 */
	private void changeDocumentState(XmlElement xmlAnsw,
			ClientRequests awaitRequests,
			Map<String, Long> extId2intId,
			IJeevesDao clientDao) throws Exception {
		Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE");
		TypedContent ansContent = ContentConverter
				.toTypedContentWithType(new ByteArrayInputStream(xmlAnsw
						.getContent().getBytes("Cp1251")));
		String docId;
		Long oid;
		if ((docId = awaitRequests.getExtDocId(xmlAnsw
				.getStringAttribute("id"))) == null) {
			oid = awaitRequests.getIntDocId(xmlAnsw
					.getStringAttribute("id"));
		} else {
			oid = extId2intId.get(docId);
		}
		PersistentDocument doc = clientDao.loadDocumentById(oid);
		doc.setStatus(Integer.parseInt(ansContent.get("ST")));
		
		Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE-->ST = " + ansContent.get("ST"));
		
		doc.setVersion(Integer.parseInt(ansContent.get("V")));
		doc.setAttribule("H",
				ansContent.get("H"));
		doc.setAttribule("SGS",
				ansContent.get("SGS"));
		
		String signGroupsMask;
		if ((signGroupsMask = ansContent.get("SGM")) != null
				&& signGroupsMask.length() != 0) {
			doc.setSignGroups(Integer
					.parseInt(ansContent
							.get("SGM")));
		}
		doc.setAttribule("M",
				ansContent.get("M"));
		doc.setAttribule("C",
				ansContent.get("C"));
		doc.setAttribule("CC",
				ansContent.get("CC"));
		doc.setAttribule("BID", ansContent.get("BID"));
		clientDao.updateOrm(doc);
		clientDao.deleteReplicationStatus(oid.longValue());
		Handler.writeLog("Изменен статус док-та по запросу c id: "
				+ xmlAnsw.getStringAttribute("id") + " и ответу: " + xmlAnsw);
	}

	/**
	 * Copies the server's ST, V, H, SGS, optional SGM, C, CC and BID (but not M), then drops the
	 * replication status. Once the answer is stored, every local sign row for the document is
	 * deleted.
	 */
	private void signDocument(XmlElement xmlAnsw, 
			ClientRequests awaitRequests,
            Map<String, Long> extId2intId, 
            IJeevesDao clientDao
            ) throws Exception {
		TypedContent ansContent = ContentConverter
				.toTypedContentWithType(new ByteArrayInputStream(xmlAnsw
						.getContent().getBytes("Cp1251")));
		String docId;
		Long oid;
		if ((docId = awaitRequests.getExtDocId(xmlAnsw.getStringAttribute("id"))) == null) {
			oid = awaitRequests.getIntDocId(xmlAnsw
					.getStringAttribute("id"));
		} else {
			oid = extId2intId.get(docId);
		}
		PersistentDocument doc = clientDao.loadDocumentById(oid);
		doc.setStatus(Integer.parseInt(ansContent.get("ST")));
		doc.setVersion(Integer.parseInt(ansContent.get("V")));
		doc.setAttribule("H", ansContent.get("H"));
		doc.setAttribule("SGS", ansContent.get("SGS"));
		String signGroupsMask;
		if ((signGroupsMask = ansContent.get("SGM")) != null && signGroupsMask.length() != 0) {
			doc.setSignGroups(Integer.parseInt(signGroupsMask));
		}
		
		doc.setAttribule("C", ansContent.get("C"));
		
		doc.setAttribule("CC", ansContent.get("CC"));
		doc.setAttribule("BID", ansContent.get("BID"));
		clientDao.updateOrm(doc);
		clientDao.deleteReplicationStatus(oid.longValue());
		clientDao.deleteDocumentSign(oid);
		Handler.writeLog("Подписан док-т по запросу c id: "
				+ xmlAnsw.getStringAttribute("id") + " и ответу: " + xmlAnsw);
	}
	
	/**
	 * Rollback of a failed sign. Nothing changes unless the document has sign groups and a local
	 * sign exists for the request's key. With a single group, the sign is cleared and the previous
	 * status restored. With several groups, only the lowest group and this key's signs are
	 * cleared. The replication status is restored afterwards in every case.
	 */
	private void unsignDocument(String requestId, ClientRequests awaitRequests,
			Map<String, Long> extId2intId, IJeevesDao clientDao) throws Exception {
		String docId;
		Long oid;
		if ((docId = awaitRequests.getExtDocId(requestId)) == null) {
			oid = awaitRequests.getIntDocId(requestId);
		} else {
			oid = extId2intId.get(docId);
		}
		PersistentDocument doc = clientDao.loadDocumentById(oid.longValue());

		boolean statusDraft = doc.getStatus() == Status.DRAFT.intValue();
		int signGroups = doc.getSignGroups();
		if (signGroups != 0) {
			String signKeyId = awaitRequests.getKeyId(requestId);

			CertificateInfo cert = clientDao.loadCertificateInfo(signKeyId);
			// A key with no certificate is only logged; the rollback goes on with the same key.
			if (cert == null) {
				Handler.writeLog("Ошибка при сбросе подписи док-та по запросу: " + requestId + ". Ключ не принадлежит клиенту.");
			}
			List<?> lst = clientDao.listDocumentSign(oid, signKeyId);
			if (!lst.isEmpty()) {
				// bitCount 1 means exactly one sign group was set, so clearing it removes the last
				// group.
				if (Integer.bitCount(signGroups) == 1) {
					clearLocalSignsForKey(doc, oid, signKeyId, clientDao);
					String history = doc.getAttribule("H");
					if (doc.getExternalID() == null) {
						History hs = new History();
						hs.setActionTime(new Date());
						Status status = Status.NEW_LOCAL;
						hs.setStatus(status);
						hs.setActionType(ActionType.SAVE);
						doc.setAttribule("H",
								(history + "\n" + hs.generateDocsHistory()));
						doc.setStatus(status.intValue());
					} else {
						// History is a "\n"-separated list of lines. The loop leaves tok on the
						// last line and tokPrev on the one before it. In each tab-separated line,
						// the field starting "4=" holds a status number, and 0 is kept when that
						// field is absent. For example, with "4=3" in the second-to-last line and
						// "4=5" in the last, prevStatus 3 differs from 5. A SAVE line with status
						// 3 is then appended and the document status set to 3.
						String tok = null;
						String tokPrev = null;
						StringTokenizer st = new StringTokenizer(history, "\n");
						while (st.hasMoreTokens()) {
							tokPrev = tok;
							tok = st.nextToken();
						}
						if (tokPrev != null) {
							int prevStatus = 0;
							int status = 0;

							StringTokenizer tk = new StringTokenizer(tokPrev, "\t");
							while (tk.hasMoreTokens()) {
								String field = tk.nextToken();
								if (field.startsWith("4=")) {
									String digit = field.substring(2).trim();
									prevStatus = Integer.parseInt(digit);
									break;
								}
							}
							tk = new StringTokenizer(tok, "\t");
							while (tk.hasMoreTokens()) {
								String field = tk.nextToken();
								if (field.startsWith("4=")) {
									String digit = field.substring(2).trim();
									status = Integer.parseInt(digit);
									break;
								}
							}
							if (prevStatus != status) {
								History hs = new History();
								hs.setActionTime(new Date());
								hs.setStatus(Status.valueOf(prevStatus));
								hs.setActionType(ActionType.SAVE);
								doc.setAttribule("H",
										(history + "\n" + hs.generateDocsHistory()));
							}
							doc.setStatus(prevStatus);
						} else {
							if (!statusDraft) {
								doc.setStatus(Status.NEW.intValue());
							}
						}
					}
					// Once the only group is cleared, all signature state in SGS is dropped.
					doc.setAttribule("SGS", null);
				} else {
					clearLocalSignsForKey(doc, oid, signKeyId, clientDao);
					// The signs left after clearing decide the status: none gives ON_SIGN, any
					// gives ON_SIGN_LOCAL. Draft documents keep their status.
					List<?> lstSign = clientDao.listDocumentSign(oid);
					if (!statusDraft) {
						if (lstSign.isEmpty()) {
							doc.setStatus(Status.ON_SIGN.intValue());
						} else {
							doc.setStatus(Status.ON_SIGN_LOCAL.intValue());
						}
					}
					
					String sgs;
					if ((sgs = doc.getAttribule("SGS")) != null){
						StringBuilder nsgs = new StringBuilder();
						StringTokenizer st = new StringTokenizer(sgs, "#");
						boolean anyKept = false;
						while (st.hasMoreTokens()){
							String signEntry = st.nextToken();						
							// Tokens of SGS containing "t=@" are dropped and the rest are rejoined
							// with '#'. anyKept keeps a separator from being written before the first
							// kept token.
							if (!signEntry.contains("t=@")){
								if (anyKept){
									nsgs.append('#');
								}	
								nsgs.append(signEntry);
								anyKept = true;
							}
						}
						doc.setAttribule("SGS", nsgs.toString());
					}
				}
			}
		}
		clientDao.updateOrm(doc);

		// "insert.sign" becomes "insert" and "update.sign" becomes "update". Plain "insert" and
		// "update" are left as they are. Any other status is removed, so nothing stays queued for
		// the document.
		ReplicationStatus replStatus = clientDao.loadReplicationStatus(oid);
		if (replStatus != null) {
			if ("insert.sign".equals(replStatus.status)) {
				replStatus.status = "insert";
				clientDao.updateOrm(replStatus);
			} else if ("update.sign".equals(replStatus.status)) {
				replStatus.status = "update";
				clientDao.updateOrm(replStatus);
			} else if (!"insert".equals(replStatus.status)
					&& !"update".equals(replStatus.status)) {
				clientDao.deleteReplicationStatus(oid.longValue());
			}
		}
		Handler.writeLog("Сброшена подпись док-та по запросу: " + requestId);
	}

	/**
	 * The Attachment row stored with the request receives the server's ID as its externalId. The
	 * document's "AH" list is comma-separated, and this removes the entry "#"+oid. For example,
	 * "#12,#15," with oid 12 gives "#15,". A non-empty result always ends with a comma.
	 */
	private void insertAttach(XmlElement xmlAnsw, 
			ClientRequests awaitRequests,
            Map<String, Long> extId2intId, 
            IJeevesDao clientDao) throws Exception {
		Content ansContent = ContentConverter
				.toContent(xmlAnsw.getContent());
		Long oid = awaitRequests.getAttachId(xmlAnsw
				.getStringAttribute("id"));
		Attachment attachDoc = (Attachment) clientDao.load(oid.longValue());
		String externalid = ansContent.get("ID");
		attachDoc.externalId = externalid;
		clientDao.updateOrm(attachDoc);

		String docId;
		Long docOid;
		if ((docId = awaitRequests.getExtDocId(xmlAnsw
				.getStringAttribute("id"))) == null) {
			docOid = awaitRequests.getIntDocId(xmlAnsw
					.getStringAttribute("id"));
		} else {
			docOid = extId2intId.get(docId);
		}
		StringBuilder buf = new StringBuilder();
		String reqId = "#" + oid;
		String ah;
		PersistentDocument doc = clientDao.loadDocumentById(docOid);
		ah = doc.getAttribule("AH");
		StringTokenizer st = new StringTokenizer(ah, ",");
		while (st.hasMoreTokens()) {
			String pendingId = st.nextToken();
			if (!pendingId.equals(reqId)) {
				buf.append(pendingId).append(",");
			}
		}
		doc.setAttribule("AH", buf.toString());
		clientDao.updateOrm(doc);
		Handler.writeLog("Сохранено вложение по запросу c id: "
				+ xmlAnsw.getStringAttribute("id") + " и ответу: " + xmlAnsw);
	}

	private void deleteAttach(XmlElement xmlAnsw, 
			ClientRequests awaitRequests,
            Map<String, Long> extId2intId, 
            IJeevesDao clientDao) throws Exception {
		// The pending entry here is the bare attachment id with no "#" prefix. For example,
		// "#12,15," with id 15 gives "#12,".
		String reqId = awaitRequests.getAttachId(
						xmlAnsw.getStringAttribute("id")).toString();
		String docId;
		Long docOid;
		if ((docId = awaitRequests.getExtDocId(xmlAnsw
				.getStringAttribute("id"))) == null) {
			docOid = awaitRequests.getIntDocId(xmlAnsw
					.getStringAttribute("id"));
		} else {
			docOid = extId2intId.get(docId);
		}
		StringBuilder buf = new StringBuilder();
		String ah;
		PersistentDocument doc = clientDao.loadDocumentById(docOid);
		ah = doc.getAttribule("AH");
		StringTokenizer st = new StringTokenizer(ah, ",");
		while (st.hasMoreTokens()) {
			String pendingId = st.nextToken();
			if (!pendingId.equals(reqId)) {
				buf.append(pendingId).append(",");
			}
		}
		doc.setAttribule("AH", buf.toString());
		clientDao.updateOrm(doc);
		Handler.writeLog("Удалено вложение по запросу c id: "
				+ xmlAnsw.getStringAttribute("id") + " и ответу: " + xmlAnsw);
	}

	/**
	 * Only marks RCPT_CH as "0" on the resolved document; nothing from the answer body is read.
	 */
	private void saveRecipients(XmlElement xmlAnsw, 
			ClientRequests awaitRequests,
            Map<String, Long> extId2intId, 
            IJeevesDao clientDao) throws Exception {
		String docId;
		Long docOid;
		if ((docId = awaitRequests.getExtDocId(xmlAnsw.getStringAttribute("id"))) == null) {
			docOid = awaitRequests.getIntDocId(xmlAnsw
					.getStringAttribute("id"));
		} else {
			docOid = extId2intId.get(docId);
		}
		PersistentDocument doc = clientDao.loadDocumentById(docOid);
		doc.setAttribule("RCPT_CH", "0");
		clientDao.updateOrm(doc);
	}

	/**
	 * For a successful unlink, the request's local id is the DocLinks row, so the row and its
	 * replication status are removed.
	 */
	private void deleteDocLinks(XmlElement el, ClientRequests awaitRequests,
			IJeevesDao clientDao) throws Exception {
		Long linkId = awaitRequests.getIntDocId(el
				.getStringAttribute("id"));
		clientDao.deleteOrm(linkId);
		clientDao.deleteReplicationStatus(linkId.longValue());
	}

	/**
	 * For a successful link, the row is kept and only its replication status is removed.
	 */
	private void addDocLinks(XmlElement el, ClientRequests awaitRequests,
			IJeevesDao clientDao) throws Exception {
		clientDao.deleteReplicationStatus(awaitRequests
				.getIntDocId(el.getStringAttribute("id")).longValue());
	}

	/**
	 * Resolves the document through its external id only, then drops its replication status so the
	 * read mark is not resent.
	 */
	private void readDocument(XmlElement el, ClientRequests awaitRequests,
			Map<String, Long> extId2intId, IJeevesDao clientDao) throws CountersException {
		clientDao.deleteReplicationStatus(extId2intId.get(awaitRequests
				.getExtDocId(el.getStringAttribute("id"))).longValue());
		Handler.writeLog("Поставлена пометка о прочтении документа c id: "
				+ el.getStringAttribute("id") + " и ответу: " + el);
	}
	
	/**
	 * Concatenates links where oid is the linked side with links where it is the target side. A
	 * link with oid on both sides appears twice.
	 */
	private List<DocLinks> getDocLinks(IJeevesDao clientDao, Long oid) throws CountersException {
		List<DocLinks> lst = clientDao.listDocLinksByLinkedId(oid);
		lst.addAll(clientDao.listDocLinksByTargetId(oid));
		return lst;
	}
	
	/**
	 * "A" holds consecutive typed-content records in Cp1251. Each record's ID is loaded as an
	 * Attachment, whose externalId must parse as a long and becomes the sort key. Records are
	 * rewritten in the order LongComparator gives and the document is saved. Two records with the
	 * same externalId share one map key, so only the later one survives.
	 */
	private void sortAttach(final PersistentDocument doc, final IJeevesDao clientDao) throws Exception {
		Map<Long, TypedContent> attach = new HashMap<Long, TypedContent>();
		String attachments = doc.getAttribule("A");
		ByteArrayInputStream is = new ByteArrayInputStream(attachments.getBytes("Cp1251"));
		while (is.available() != 0) {
			TypedContent c = ContentConverter.toTypedContentWithType(is);
			Attachment a = (Attachment) clientDao.load(new Long(c.get("ID")).longValue());
			attach.put(new Long(a.externalId), c);
		}
		Long[] keys = attach.keySet().toArray(new Long[attach.size()]);
		ArraySort.sort(keys, new LongComparator());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (Long externalId : keys) {
			ContentConverter.toOutputStreamForAttach(attach.get(externalId), os);
		}
		doc.setAttribule("A", os.toString("Cp1251"));
		clientDao.updateOrm(doc);
	}	
	
	/**
	 * Creates the CertificateInfo schema on first use. For each cert, any stored row with the same
	 * key id is deleted before the insert, so a repeated id replaces the old row instead of
	 * duplicating it. signGroup must be an integer, and cert holds the CERTIFICATE node's string
	 * form.
	 */
	private void syncNonClientCertificates(IJeevesDao ibankDao, XmlElement certificatesXml) throws CountersException {
		if (!ibankDao.existsSchema(CertificateInfo.class)) {
			ibankDao.createSchema(CertificateInfo.class);
		}
		Enumeration xmlCerts = certificatesXml.getNodes("cert");
		while (xmlCerts.hasMoreElements()) {
			XmlElement xmlCert = (XmlElement) xmlCerts.nextElement();
			CertificateInfo certificateInfo = new CertificateInfo();
			certificateInfo.keyId = xmlCert.getStringAttribute("id");
			ibankDao.deleteCertificateInfo(certificateInfo.keyId);
			certificateInfo.signGroup = Integer.parseInt(xmlCert
					.getStringAttribute("signGroup"));
			certificateInfo.cert = xmlCert.getSingleNode("CERTIFICATE").toString();
			ibankDao.insertOrm(certificateInfo);
		}
	}

	/**
	 * Clears one sign-group bit in memory and deletes the sign rows for this document and key. The
	 * caller must save the document.
	 */
	private void clearLocalSignsForKey(PersistentDocument doc, Long docId,
			String signKeyId, IJeevesDao clientDao) throws CountersException {
		setNewSignMask(doc);
		clientDao.deleteDocumentSign(docId, signKeyId);
	}

	/**
	 * Clears the lowest set bit by trying bits from 0 upward until the mask changes. For example,
	 * 6 (binary 110) is unchanged by bit 0 and drops to 4 at bit 1. The only caller checks that
	 * the mask is non-zero, which the loop needs in order to end.
	 */
	private void setNewSignMask(PersistentDocument doc) {
		int originbits = doc.getSignGroups();
		int bits = originbits;
		int i = 0;
		while (originbits == bits) {
			bits &= ~(1 << i);
			i++;
		}
		doc.setSignGroups(bits);
	}
	
	/**
	 * Builds a number and date suffix. Both parts can be present, for example " N 7 от " followed
	 * by the date. The suffix is passed with the server's error text to the ChangeStatusToDraft
	 * message in an ERR update keyed "REQU"+request id.
	 */
	private void processDraftError(XmlElement serverResponse,
			List<ServerResponse> actionInfoList, PersistentDocument doc) {
		String errorInDraft = serverResponse.getStringAttribute(ERROR_TO_DRAFT_ATTRIBUTE_KEY);
		if(errorInDraft != null) {
			
			String docNumDate = "";
			
			String docNum = doc.getStringValue("NUM_DOC");
			if(docNum != null) {
				docNumDate += " N " + docNum;
			}
			
			String docDate = doc.getStringValue("DATE_DOC");
			if(docDate != null) {
				docNumDate += " от " + docDate;
			}
			
			ServerResponse insertReqError = ActionInfo.makeUpdate("REQU"
					+ serverResponse.getStringAttribute("id"),
					"ERR", Messages.get("Error"), Messages.get("ChangeStatusToDraft", new String[] {errorInDraft, docNumDate}));
			actionInfoList.add(insertReqError);
		}
	}
	
}
