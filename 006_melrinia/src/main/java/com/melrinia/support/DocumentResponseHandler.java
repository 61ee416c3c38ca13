/*
 * Applies server responses about client documents to local storage. Most handlers parse the
 * response text, encoded as Cp1251, into a DefaultContent. They then load the PersistentDocument
 * by its local id, copy status, version and attributes into it, save it, and run the shared
 * ReplicationStatus query for that id. Delete, update and read-status handlers find the local id
 * through IdCache's id map, which handleInsert fills and handleDelete empties, so those handlers
 * need an entry that insert or other code has already put there. Signed, state-change and receipt
 * handlers resolve the id through IdCache.getLocalId, and the rest convert the attribute with
 * IdConverter.
 */
package com.melrinia.support;

import com.melrinia.util.XmlElement;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.sync.IdConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Обработка ответа сервера об операциях с документами:
 *  INSERT : добавление в базу данных документов, переданных клиентом
 *  UPDATE : сохранение в базе данных документов, переданных клиентом
 *  DELETE : удаление из базы данных документов по запросу клиента
 */
public class DocumentResponseHandler {

  /**
   * Storage through which every handler loads, saves and deletes documents and runs queries.
   */
  private DocStorage storage;
  /**
   * Owner id, used only by handleDelete to open its connection.
   */
  private BigInteger ownerId;
  private IdConverter idConverter;
  /**
   * Holds the id map (external key to local id) and the link map (external key to id-map record
   * id).
   */
  private IdCache idCache;
  /**
   * A single query instance shared by all handlers; each handler sets parameter 0 to the current
   * local id right before executing it.
   */
  private final DocQuery changeQuery = new DocQuery(ReplicationStatus.class, "doc_id=={0}");

  public DocumentResponseHandler(DocStorage storage, BigInteger ownerId, IdConverter idConverter, IdCache idCache)
      throws ProcessingException {
    this.storage = storage;
    this.idConverter = idConverter;
    this.ownerId = ownerId;
    this.idCache = idCache;
  }

  void handleDelete(XmlElement resp) throws ProcessingException, IOException {
    Hashtable idMap = idCache.getIdMap();
    // The map is keyed by the converted key, and the Long cast fails with a NullPointerException
    // when no entry exists for it.
    String id = idConverter.toKey(resp.getAttribute("id"));
    long localId = ((Long)idMap.get(id)).longValue();

    DbConnection conn = null;
    try {
      // The connection is opened for this owner and closed in the finally block even when the
      // delete throws.
      conn = SessionFactory.getInstance().openConnection(ownerId, storage);
      DeleteAction da = new DeleteAction(conn, storage);
      da.execute(localId);
    }
    finally {
      if (conn != null)
        conn.close();
    }

    // Map entries are dropped only after the delete has succeeded; if execute throws, both maps
    // keep the id.
    Hashtable linkMap = idCache.getLinkMap();
    idMap.remove(id);
    linkMap.remove(id);

    Handler.writeLog("Удален док-т по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  void handleInsert(XmlElement resp) throws ProcessingException, IOException {
    Handler.writeLog("[ServerResp] : INSERT");

    XmlElement bizContentNode = resp.getChild("doc_resp");
    // The payload sits in a doc_resp child when there is one; otherwise the response's own text is
    // the payload.
    String decodedData = bizContentNode == null ? resp.getText() : bizContentNode.getText();
    ByteArrayInputStream is = new ByteArrayInputStream(decodedData.getBytes("Cp1251"));
    DefaultContent dc = new DefaultContent(is, null);

    // считать локальный id -> по нему загрузить док-т + обновить внешний id
    // + добавить маппинги для внешнего id
    long localId = (idConverter.toLocalId(resp.getAttribute("id"))).longValue();
    // Unlike update, insert takes the local id straight from the response attribute, because no id
    // map entry exists yet.
    PersistentDocument doc = (PersistentDocument) storage.loadDocument(localId);
    String externalId = dc.getValue("ID");
    doc.setExternalID(externalId);
    // Integer.parseInt throws if ST or V is missing or not numeric, so the document is then left
    // unsaved.
    doc.setStatus(Integer.parseInt(dc.getValue("ST")));
    doc.setVersion(Integer.parseInt(dc.getValue("V")));
    doc.setAttribule("H", dc.getValue("H"));
    doc.setAttribule("SGS", dc.getValue("SGS"));
    doc.setAttribule("M", dc.getValue("M"));
    doc.setAttribule("BID", dc.getValue("BID"));

    // For delivery documents a non-blank CHID is stored under key "1" of the default content; a
    // blank or missing CHID leaves that key unchanged.
    if (doc.getType().startsWith("doc/delivery")) {
      String channelId = dc.getValue("CHID");
      if (channelId != null && channelId.trim().length() != 0) {
        doc.getDefaultCont().set("1", channelId);
      }
    }

    // запись внешних id вложений
    XmlElement att_resp_node = resp.getChild("att_resp");
    if (att_resp_node != null)
      updateAttachments(att_resp_node);

    // The document is saved before the maps are touched, so a failed save adds no mapping.
    storage.saveDocument(Long.valueOf(localId), doc);

    // The id map is keyed here by the raw ID value from the content, with localId boxed to Long.
    idCache.getIdMap().put(externalId, localId);
    IdMapClass imc = new IdMapClass(externalId, Long.valueOf(localId));
    // The id returned for the stored mapping record becomes the link map value for the same
    // external id.
    Long refId = storage.saveIdMap(imc);
    idCache.getLinkMap().put(externalId, refId);
    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);

    Handler.writeLog("Добавлен док-т по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  int handleUpdate(XmlElement resp) throws ProcessingException, IOException {
    Handler.writeLog("[ServerResp] : UPDATE");
    // Update requires a doc_resp child; without one getChild's result is dereferenced and the call
    // fails.
    String decodedData = resp.getChild("doc_resp").getText();
    ByteArrayInputStream is = new ByteArrayInputStream(decodedData.getBytes("Cp1251"));
    DefaultContent dc = new DefaultContent(is, null);

    // по внешнему id получить локальный id, затем загрузить док-т + обновить параметры
    String ext_id = idConverter.toKey(resp.getAttribute("id"));

    long localId = ((Long) idCache.getIdMap().get(ext_id)).longValue();
    PersistentDocument doc = (PersistentDocument) storage.loadDocument(localId);
    doc.setStatus(Integer.parseInt(dc.getValue("ST")));
    Handler.writeLog("[ServerResp] : UPDATE-->ST = " + dc.getValue("ST"));
    doc.setVersion(Integer.parseInt(dc.getValue("V")));
    doc.setAttribule("H", dc.getValue("H"));
    doc.setAttribule("SGS", dc.getValue("SGS"));
    String sgs = dc.getValue("SGM");
    // SGM is applied only when present and non-empty, so the stored sign groups survive responses
    // without it.
    if (sgs != null && sgs.length() != 0)
      doc.setSignGroups(Integer.parseInt(sgs));
    doc.setAttribule("M", dc.getValue("M"));
    doc.setAttribule("C", dc.getValue("C"));
    doc.setAttribule("CC", dc.getValue("CC"));
    doc.setAttribule("BID", dc.getValue("BID"));

    // запись внешних id вложений
    XmlElement att_resp_node = resp.getChild("att_resp");
    if (att_resp_node != null)
      updateAttachments(att_resp_node);

    storage.saveDocument(Long.valueOf(localId), doc);

    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);

    Handler.writeLog("Обновлен док-т по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
    // Returns the status just written from ST, read back from the document.
    return doc.getStatus();
  }

  void handleReadStatusChange(XmlElement resp) throws ProcessingException {
    // получить внешний id -> по нему получить локальный id
    String ext_id = idConverter.toKey(resp.getAttribute("id"));
    long localId = ((Long) idCache.getIdMap().get(ext_id)).longValue();
    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);
    Handler.writeLog("Изменен статус прочитанности док-та по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  int handleSigned(XmlElement resp) throws ProcessingException, IOException {
    // The signed response carries its payload directly as the response text, with no doc_resp
    // child.
    ByteArrayInputStream is = new ByteArrayInputStream(resp.getText().getBytes("Cp1251"));
    DefaultContent dc = new DefaultContent(is, null);

    // по внутреннему id получить док-т  + обновить параметры
    long localId = idCache.getLocalId(resp.getAttribute("id"));
    PersistentDocument doc = (PersistentDocument) storage.loadDocument(localId);
    doc.setStatus(Integer.parseInt(dc.getValue("ST")));
    doc.setVersion(Integer.parseInt(dc.getValue("V")));
    doc.setAttribule("H", dc.getValue("H"));
    doc.setAttribule("SGS", dc.getValue("SGS"));

    String sgs = dc.getValue("SGM");
    if (sgs != null && sgs.length() != 0) {
      int newVal = Integer.parseInt(sgs);
      String docType = doc.getType();
      // For these two agreement types the new groups are OR-ed into the existing ones, for example
      // 0b01 already stored with 0b10 received gives 0b11. For other types the new value replaces
      // the old one.
      if ("doc/deposit_agreement".equals(docType) || "doc/cash_management_agreement".equals(docType))
        newVal |= doc.getSignGroups();
      doc.setSignGroups(newVal);
    }
    doc.setAttribule("C", dc.getValue("C"));
    doc.setAttribule("CC", dc.getValue("CC"));
    doc.setAttribule("BID", dc.getValue("BID"));

    // M and AGD are written only when present, so a response without them keeps the stored values.
    if (dc.getValue("M") != null)
      doc.setAttribule("M", dc.getValue("M"));
    if (dc.getValue("AGD") != null)
      doc.xcont.set("2", dc.getValue("AGD"));

    storage.saveDocument(Long.valueOf(localId), doc);
    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);
    // запрос по подписям документа
    DocQuery delQuery = new DocQuery(DocumentSign.class, "docId=={0}", new Object[]{Long.valueOf(localId)});
    storage.executeQuery(delQuery);

    Handler.writeLog("Подписан док-т по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
    return doc.getStatus();
  }

  void clearReceiptChannel(XmlElement resp) throws ProcessingException {
    long localId = idCache.getLocalId(resp.getAttribute("id"));
    PersistentDocument doc = (PersistentDocument) storage.loadDocument(localId);
    // Only the RCPT_CH attribute is changed, to "0"; status and version are left as they are.
    doc.setAttribule("RCPT_CH", "0");
    storage.saveDocument(Long.valueOf(localId), doc);
  }

  void handleStateChange(XmlElement resp) throws ProcessingException, IOException {
    Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE");

    ByteArrayInputStream is = new ByteArrayInputStream(resp.getText().getBytes("Cp1251"));
    DefaultContent dc = new DefaultContent(is, null);

    // по внутреннему id получить док-т + обновить параметры
    long localId = idCache.getLocalId(resp.getAttribute("id"));
    PersistentDocument doc = (PersistentDocument) storage.loadDocument(localId);
    doc.setStatus(Integer.parseInt(dc.getValue("ST")));
    Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE-->ST = " + dc.getValue("ST"));
    doc.setVersion(Integer.parseInt(dc.getValue("V")));
    doc.setAttribule("H", dc.getValue("H"));
    doc.setAttribule("SGS", dc.getValue("SGS"));

    String sgs = dc.getValue("SGM");
    // The same SGM value that was checked is parsed again here.
    if (sgs != null && sgs.length() != 0)
      doc.setSignGroups(Integer.parseInt(dc.getValue("SGM")));
    doc.setAttribule("M", dc.getValue("M"));
    doc.setAttribule("C", dc.getValue("C"));
    doc.setAttribule("CC", dc.getValue("CC"));
    doc.setAttribule("BID", dc.getValue("BID"));

    storage.saveDocument(Long.valueOf(localId), doc);
    // The DocumentSign query runs after the save and before the replication status query.
    enqueueSignRequest(localId);
    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);

    Handler.writeLog("Изменен статус док-та по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  void requeueDocument(XmlElement resp) throws ProcessingException {
    // The attribute value is cast to String, so a non-string value makes this throw
    // ClassCastException.
    Long localId = idConverter.toLocalId((String) resp.getAttributeValue("id"));
    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);
  }

  void removeDocument(XmlElement resp) throws ProcessingException {
    // по внутреннему id удалить док-т из БД
    long localId = idConverter.toLocalId(resp.getAttributeValue("id").toString()).longValue();
    // The document is deleted before the status query runs, and the id maps in IdCache are left
    // unchanged.
    storage.deleteDocument(localId);
    changeQuery.setParameter(0, localId);
    storage.executeQuery(changeQuery);
  }

  private void updateAttachments(XmlElement node) throws ProcessingException {
    long id;
    Attachment att;
    String internalId;

    String extId;
    // The parameter variable node is reused as the loop variable, so after the first element it no
    // longer refers to the att_resp node.
    for (Enumeration e = node.getChildren(); e.hasMoreElements();) {
      node = (XmlElement) e.nextElement();
      internalId = node.getAttribute("intId");
      // intId must be a decimal long; parseLong throws otherwise, and attachments updated in
      // earlier iterations stay saved.
      id = Long.parseLong(internalId);
      att = (Attachment) storage.loadDocument(id);
      extId = node.getAttribute("extId");
      // Each attachment is loaded, given the server's extId, and saved back under the same
      // internal id.
      att.externalId = extId;
      storage.saveDocument(Long.valueOf(id), att);
    }
  }

  /**
   * Builds a new DocumentSign query for each call, with the document id bound to parameter 0.
   */
  private void enqueueSignRequest(Long id) throws ProcessingException {
    DocQuery query = new DocQuery(DocumentSign.class, "docId=={0}");
    query.setParameter(0, id);
    storage.executeQuery(query);
  }
}
