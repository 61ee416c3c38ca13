package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.SignActionRecord;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ClientDataImporter
{
  // Обрабатывает ответ на изменение статуса документа
  //---------------------------------------------------------------------------------------
  private void changeDocState(XmlElement resp) throws Exception
  {
    SinkerServer.logMessage("[ServerResp] : CHANGE_DOC_STATE");
  
    // The response body is decoded as Cp1251 before the key-value pairs are parsed.
    ByteArrayInputStream bas = new ByteArrayInputStream(resp.getContent().getBytes("Cp1251"));
    KeyValueContent payload = new KeyValueContent(bas, null);

    // The request id maps either to a cached key, whose Long document id is taken from idCache, or
    // to a sequence number used directly as the document id. The same lookup is repeated in the
    // other handlers.
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long)idCache.get(cachedId);
    }
  
    PersistentDocument doc = ((PersistentDocument)dataStore.getById(docId));
    doc.setStatus(Integer.parseInt(payload.getString("ST")));
  
    SinkerServer.logMessage("[ServerResp] : CHANGE_DOC_STATE-->ST = " + payload.getString("ST"));
    
    doc.setVersion(Integer.parseInt(payload.getString("V")));
    doc.setAttribule("H", payload.getString("H"));
    doc.setAttribule("SGS", payload.getString("SGS"));
    String sgg = payload.getString("SGM");
    // SGM is parsed only when present and non-empty, so a missing value keeps the current sign
    // groups instead of causing a NumberFormatException.
    if (sgg != null && sgg.length() != 0)
    {
      doc.setSignGroups(Integer.parseInt(payload.getString("SGM")));
    }
    doc.setAttribule("M", payload.getString("M"));
    doc.setAttribule("C", payload.getString("C"));
    doc.setAttribule("CC", payload.getString("CC"));
  
    doc.setAttribule("BID", payload.getString("BID"));
      
    // The document is saved before its queued records are deleted through deleteQuery, which is
    // bound to this document id.
    dataStore.save(docId, doc);
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
    SinkerServer.logMessage("Изменен статус док-та по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }
  
  // Обрабатывает ответ на подписание документа
  //---------------------------------------------------------------------------------------
  private void signDocument(XmlElement resp) throws Exception
  {    
    ByteArrayInputStream bas = new ByteArrayInputStream(resp.getContent().getBytes("Cp1251"));
    KeyValueContent payload = new KeyValueContent(bas, null);
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long) idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument) dataStore.getById(docId));
  
    doc.setStatus(Integer.parseInt(payload.getString("ST")));
    doc.setVersion(Integer.parseInt(payload.getString("V")));
    doc.setAttribule("H", payload.getString("H"));
    doc.setAttribule("SGS", payload.getString("SGS"));
    String sgg = payload.getString("SGM");
    if (sgg != null && sgg.length() != 0)
    {
      doc.setSignGroups(Integer.parseInt(sgg));
    }
    doc.setAttribule("C", payload.getString("C"));
    doc.setAttribule("CC", payload.getString("CC"));
  
    doc.setAttribule("BID", payload.getString("BID"));
    
    dataStore.save(docId, doc);
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
    // Once the server confirms the signature, the local DocumentSign records for the document are
    // removed as well.
    ObjectQuery objectQuery = new ObjectQuery(DocumentSign.class, "docId=={0}", docId);
    dataStore.deleteByQuery(objectQuery);
    SinkerServer.logMessage("Подписан док-т по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }
  
  // Сброс подписи ////////////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void resetSignature(String reqId) throws Exception
  {
    String cachedId = idResolver.getId(reqId);
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(reqId);
    }
    else
    {
      docId = (Long)idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument)dataStore.getById(docId));
    // With no sign groups set, the document is saved unchanged and only the replication state is
    // rolled back.
    int sggroups = doc.getSignGroups();
    if (sggroups != 0)
    {
      String keyId = idResolver.getKeyId(reqId);
      ObjectQuery objectQuery = new ObjectQuery(CertificateInfo.class, "keyId=={0}").setParameter(0, keyId);
      ObjectSet result = dataStore.find(objectQuery);
      // Only logs a key that has no matching CertificateInfo; processing still goes on to look up
      // and delete signatures by that key.
      if (result.size() == 0)
      {
        SinkerServer.logMessage("Ошибка при сбросе подписи док-та по запросу: " + reqId + ". Ключ не принадлежит клиенту.");
      }
      ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0} && keyId=={1}", docId, keyId);
      result = dataStore.find(query);
      if (result.size() != 0)
      {
        // Exactly one sign group is set, so removing this key's signatures leaves the document
        // with no signatures and its status must be rolled back; with several groups it only drops
        // back to signing.
        if (Integer.bitCount(sggroups) == 1)
        {
          deleteSignatureRecords(doc, docId, keyId);
          String docHistory = doc.getAttribule("H");
          if (doc.getExternalID() == null)
          {
            SignActionRecord actionRec = new SignActionRecord();
            actionRec.setActionTime(new Date());
            DocumentStatus state = DocumentStatus.NEW_LOCAL;
            actionRec.setStateCode(state);
            actionRec.setActionCode(DocumentOperationType.SAVE);
            doc.setAttribule("H", docHistory + '\n' + actionRec.toTagString());
            doc.setStatus(state.getCode());
          }
          else
          {
            // Keeps the last two history lines; previous stays null when the history has fewer
            // than two lines.
            StringTokenizer tokenizer = new StringTokenizer(docHistory, "\n");
            String previous = null, last = null;
            while (tokenizer.hasMoreTokens())
            {
              previous = last;
              last = tokenizer.nextToken();
            }
            if (previous != null)
            {
              int sttwo;
              int stone = sttwo = 0;
              StringTokenizer strTokenizer = new StringTokenizer(previous, "\t");
              while (strTokenizer.hasMoreTokens())
              {
                String value = strTokenizer.nextToken();
                // Looks for the first tab-separated "4=" field, whose number is read as a status
                // code; a line without that field leaves the value at 0.
                if (value.startsWith("4="))
                {
                  stone = Integer.parseInt(value.substring(2).trim());
                  break;
                }
              }
              strTokenizer = new StringTokenizer(last, "\t");
              while (strTokenizer.hasMoreTokens())
              {
                String value = strTokenizer.nextToken();
                if (value.startsWith("4="))
                {
                  sttwo = Integer.parseInt(value.substring(2).trim());
                  break;
                }
              }
              // A history record is added only when the status differs between the last two lines;
              // the document status is then set to the one from the line before last.
              if (stone != sttwo)
              {
                SignActionRecord actionRec = new SignActionRecord();
                actionRec.setActionTime(new Date());
                DocumentStatus state = DocumentStatus.valueOf(stone);
                actionRec.setStateCode(state);
                actionRec.setActionCode(DocumentOperationType.SAVE);
                docHistory = docHistory + '\n' + actionRec.toTagString();
                doc.setAttribule("H", docHistory);
              }
              doc.setStatus(stone);
            }
            else
            {
              doc.setStatus(DocumentStatus.NEW.getCode());
            }
          }
          doc.setAttribule("SGS", null);
        }
        else
        {
          deleteSignatureRecords(doc, docId, keyId);
          // After this key's signatures are deleted, the status depends on whether any other
          // signatures remain for the document.
          result = dataStore.find(new ObjectQuery(DocumentSign.class, "docId=={0}", docId));
          if (result.size() == 0)
          {
            doc.setStatus(DocumentStatus.ON_SIGN.getCode());
          }
          else
          {
            doc.setStatus(DocumentStatus.ON_SIGN_LOCAL.getCode());
          }
          String xmlSigngroups = doc.getAttribule("SGS");
          if (xmlSigngroups != null)
          {
            StringBuilder xmlBuilder = new StringBuilder();
            StringTokenizer tokenizer = new StringTokenizer(xmlSigngroups, "#");
            int i = 0;
            while (tokenizer.hasMoreTokens())
            {
              String token = tokenizer.nextToken();
              // Rebuilds the "#"-separated SGS list without the tokens that contain "t=@",
              // rejoining the rest with single "#" separators. Example: "a#t=@x#b" becomes "a#b".
              if (!token.contains("t=@"))
              {
                if (i != 0)
                {
                  xmlBuilder.append('#');
                }
                xmlBuilder.append(token);
                ++i;
              }
            }
            doc.setAttribule("SGS", xmlBuilder.toString());
          }
        }
      }
    }
    dataStore.save(docId, doc);
    // Rolls back the pending replication state: "insert.sign" and "update.sign" go back to
    // "insert" and "update"; any other state except plain "insert" or "update" clears the
    // document's queued records through deleteQuery.
    ObjectSet result = dataStore.find(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, docId));
    if (result.size() != 0)
    {
      ReplicationStatus replicationState = (ReplicationStatus)result.get(0);
      if ("insert.sign".equals(replicationState.status))
      {
        replicationState.status = "insert";
        dataStore.save(result.getId(0), replicationState);
      }
      else if ("update.sign".equals(replicationState.status))
      {
        replicationState.status = "update";
        dataStore.save(result.getId(0), replicationState);
      }
      else if (!"insert".equals(replicationState.status) && !"update".equals(replicationState.status))
      {
        deleteQuery.bindParameter(0, docId);
        dataStore.deleteByQuery(deleteQuery);
      }
    }
    SinkerServer.logMessage("Сброшена подпись док-та по запросу: " + reqId);
  }
  
  // Удаление подписей ///////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void deleteSignatureRecords(PersistentDocument doc, Long docId, String keyId)
      throws ChainedException
  {
    clearLowestSignGroup(doc);
    ObjectQuery objectQuery = new ObjectQuery(DocumentSign.class, "docId=={0} && keyId=={1}", docId, keyId);
    dataStore.deleteByQuery(objectQuery);
  }
  
  // Снимает младшую установленную группу подписей
  //---------------------------------------------------------------------------------------
  private void clearLowestSignGroup(PersistentDocument doc) {
    int sggroups = doc.getSignGroups();
    int l;
    int i = l = sggroups;
    // Clears the lowest set bit of the sign-group mask: the loop walks bit positions upward until
    // masking one bit changes the value. Example: 12 (binary 1100) becomes 8 (1000) on pos 2. With
    // a mask of 0 no bit ever changes, so the loop never exits; callers only reach this when
    // getSignGroups() is non-zero.
    for (int pos = 0; l == i; ++pos)
    {
      l = sggroups & ~(1 << pos);
    }
    doc.setSignGroups(l);
  }
  
  // Сброс изменения статуса //////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void resetStatusChange(String reqId) throws Exception
  {
    String cachedId = idResolver.getId(reqId);
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(reqId);
    }
    else
    {
      docId = (Long) this.idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument) this.dataStore.getById(docId));
    // Only documents without an external ID are set back to NEW_LOCAL and get a SAVE record in
    // their history; for others only the replication state below is changed.
    if (doc.getExternalID() == null)
    {
      String docHistory = doc.getAttribule("H");
      SignActionRecord actionRec = new SignActionRecord();
      actionRec.setActionTime(new Date());
      DocumentStatus state = DocumentStatus.NEW_LOCAL;
      actionRec.setStateCode(state);
      actionRec.setActionCode(DocumentOperationType.SAVE);
      doc.setAttribule("H", docHistory + '\n' + actionRec.toTagString());
      doc.setStatus(state.getCode());
    }
    this.dataStore.save(docId, doc);
    ObjectSet result = this.dataStore.find(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, docId));
    if (result.size() != 0)
    {
      ReplicationStatus replicationState = (ReplicationStatus) result.get(0);
      // Only "insert.change_status" is turned back into "insert"; every other replication state
      // clears the queued records for the document.
      if ("insert.change_status".equals(replicationState.status))
      {
        replicationState.status = "insert";
        this.dataStore.save(result.getId(0), replicationState);
      }
      else
      {
        this.deleteQuery.bindParameter(0, docId);
        this.dataStore.deleteByQuery(this.deleteQuery);
      }
    }
    SinkerServer.logMessage("Сброшено изменение статуса док-та по запросу: " + reqId);
  }
  
  // Обрабатывает сохранение вложения
  //---------------------------------------------------------------------------------------
  private void saveAttachment(XmlElement resp) throws Exception
  {
    ByteArrayInputStream bas = new ByteArrayInputStream(resp.getContent().getBytes("Cp1251"));
    KeyValueContent payload = new KeyValueContent(bas, null);
    Long attachmentId = idResolver.getNumericId(resp.getAttribute("id"));
    Attachment doc = (Attachment)dataStore.getById(attachmentId);
    // Stores the server's ID for the attachment before its entry is taken out of the parent
    // document's AH list.
    doc.externalId = (String)payload.getValue("ID");
    dataStore.save(attachmentId, doc);
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long) idCache.get(cachedId);
    }
  
    StringBuilder newAttachmentsList = new StringBuilder();
    // AH entries for attachments sent from here carry a "#" prefix, so the "#"-prefixed form of
    // the id is matched and removed. The list is rebuilt with a trailing comma after each
    // remaining entry.
    String idStr = "#" + attachmentId;
    PersistentDocument parentDocument = (PersistentDocument) dataStore.getById(docId);
    String attachmentsList = parentDocument.getAttribule("AH");
    // StringTokenizer needs a non-null string, so the parent document must already have an AH
    // attribute.
    StringTokenizer tokenizer = new StringTokenizer(attachmentsList, ",");
    while (tokenizer.hasMoreTokens())
    {
      String value = tokenizer.nextToken();
      if (!value.equals(idStr))
      {
        newAttachmentsList.append(value).append(",");
      }
    }
    parentDocument.setAttribule("AH", newAttachmentsList.toString());
    dataStore.save(docId, parentDocument);
    SinkerServer.logMessage("Сохранено вложение по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  // Удаление вложения ////////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void deleteAttachment(XmlElement resp) throws Exception
  {
    // Unlike saveAttachment, this matches the bare numeric id with no "#" prefix.
    String idStr = idResolver.getNumericId(resp.getAttribute("id")).toString();
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long) idCache.get(cachedId);
    }
  
    StringBuilder newAttachmentsList = new StringBuilder();
    PersistentDocument parentDocument = (PersistentDocument) dataStore.getById(docId);

    String attachmentsList = parentDocument.getAttribule("AH");
    StringTokenizer tokenizer = new StringTokenizer(attachmentsList, ",");
    while (tokenizer.hasMoreTokens())
    {
      String value = tokenizer.nextToken();
      if (!value.equals(idStr))
      {
        newAttachmentsList.append(value).append(",");
      }
    }
    
    parentDocument.setAttribule("AH", newAttachmentsList.toString());
    dataStore.save(docId, parentDocument);
    SinkerServer.logMessage("Удалено вложение по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  // Сброс изменения квитировки //////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void clearReceiptChange(XmlElement resp) throws Exception
  {
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long)idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument)dataStore.getById(docId));
    // Resets the receipt-change flag to "0"; nothing is written to the replication queue.
    doc.setAttribule("RCPT_CH", "0");
    dataStore.save(docId, doc);
  }
  
  // Удаление документа //////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void deleteDocument(XmlElement resp) throws Exception {
    // Here the id is always resolved as a sequence number, with no idCache lookup.
    Long docId = idResolver.getSequence((String) resp.getAttributeValue("id"));
    // Deletes the document and then its queued records.
    dataStore.deleteById(docId);
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
  }

  // Выполняет запрос удаления для документа //////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void refreshDocument(XmlElement resp) throws Exception {
    // Only the queued records are deleted; the document itself is kept.
    Long docId = idResolver.getSequence((String) resp.getAttributeValue("id"));
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
  }

  // Возвращает связи документа ///////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private List getDocLinks(DataSession dataSession, Long docId) throws ChainedException {
    List list = new ArrayList();
    // Collects the links in which the document is on either side, as linkedId or as targetId.
    ObjectQuery objectQuery = new ObjectQuery(DocLinks.class, "linkedId=={0} || targetId=={1}");
    objectQuery.bindParameter(0, docId);
    objectQuery.bindParameter(1, docId);
    ObjectSet objectSet = dataSession.find(objectQuery);
    int size = objectSet.size();
    for (int i = 0; i < size; i++) {
      list.add((DocLinks) objectSet.get(i));
    }
    return list;
  }

  /* Переменные */
  private Map             idCache         = new HashMap();
  private DataSession     dataStore;
  private RequestStore    idResolver;
  /**
   * A shared query whose parameter 0 is bound to a document id before each use, so each call
   * overwrites the previous binding.
   */
  private ObjectQuery     deleteQuery;
}
