package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.sync.ClientRequestCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Обработчик xml-ответов сервера по операциям, связанными с документами
 */
public class DocumentResponseHandler
{
   /** Сессия текущего БД клиента, куда вставляются документы и вложения */
   private DatabaseConnection session;

   /** текущий Id пользователя для добавления в БД документов и вложений текущего клиента */
   private BigInteger     userId;

   /** Объект для доступа к мап-таблицам разных ids для документов и вложений*/
   private ClientRequestCache    idMapper;

   /** Объект для доступа к мап-таблицам разных ids для документов и вложений*/
   private SettingsSource          idCache;

   private final ObjectQuery replicationQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");

   public DocumentResponseHandler(DatabaseConnection session, BigInteger userId,
                                  ClientRequestCache idMapper, SettingsSource idCache)
           throws DocSyncException
   {
      this.session  = session;
      this.idMapper = idMapper;
      this.userId   = userId;
      this.idCache  = idCache;
   }

   /**
    * Удаление документа по сообщению от сервера
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    * @throws java.io.IOException
    */
   void deleteDocument(XmlElement elm)
           throws DocSyncException, IOException
   {
      // находим внешний id для внутреннего (в БД)
      // по ext_id находим int_id
      Hashtable<String, Long> internalIds = idCache.getInternalIds();

      final String extId = idMapper.getExtDocId(elm.getAttribute("id"));
      // The Hashtable holds Long, so auto-unboxing throws NullPointerException when extId has no
      // entry; nothing is deleted in that case.
      long docId = internalIds.get(extId);
      AttachmentStore intStore = null;
      try
      {
         // The store is opened per call and closed in finally, so a failed delete still releases
         // it.
         intStore = SessionFactory.getInstance().openAttachmentStore(userId, session);
         new DocumentDeleter(intStore, session).deleteDocument(docId);
      }
      finally
      {
         if (intStore != null)
            intStore.stop();
      }

      // Both id maps are keyed by the external id, so each removal must be made in both
      // tables.
      Hashtable<String, Long> recordIds = idCache.getRecordIds();

      // The id maps are cleared only after the delete succeeds; if it throws, the mapping stays
      // and the delete can be retried.
      internalIds.remove(extId);
      recordIds.remove(extId);

      Handler.writeLog("Удален док-т по запросу c id: " +
         elm.getAttribute("id") + " и ответу: " + elm);
   }

   /**
    * Добавление документа с сервера
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    * @throws java.io.IOException
    */
   void addDocument(XmlElement elm)
           throws DocSyncException, IOException
   {Handler.writeLog("[ServerResp] : INSERT");
      // Создаем содержительный обьект
      XmlElement xel = elm.getChild("doc_resp");
      // The document text is either in a doc_resp child or directly in the element body; both
      // forms are accepted.
      String docInfo = xel == null ? elm.getText() : xel.getText();
      // The text is encoded as Cp1251 before parsing, so DefaultContent receives bytes in that
      // charset.
      ByteArrayInputStream bis = new ByteArrayInputStream(docInfo.getBytes("Cp1251"));
      DefaultContent cont = new DefaultContent(bis, null);

      // A new document is looked up by its internal id from the request cache, because no external
      // mapping exists yet.
      long docId = idMapper.getIntDocId(elm.getAttribute("id"));
      PersistentDocument doc = (PersistentDocument) session.load(docId);

      String extId = cont.getValue("ID");
      doc.setExternalID(extId);
      // Integer.parseInt throws NumberFormatException when ST or V is missing or not numeric, and
      // the document is left unsaved.
      doc.setStatus(Integer.parseInt(cont.getValue("ST")));
      doc.setVersion(Integer.parseInt(cont.getValue("V")));
      doc.setAttribule("H", cont.getValue("H"));
      doc.setAttribule("SGS", cont.getValue("SGS"));
      doc.setAttribule("M", cont.getValue("M"));
      doc.setAttribule("BID", cont.getValue("BID"));

      String sType = doc.getType();
      // Only delivery-type documents carry CHID.
      if ( sType.startsWith("doc/delivery") )
      {
         String chid = cont.getValue("CHID");

         // записывать CHID только если не пустой
         if ( chid != null && chid.trim().length() != 0 )
         {
            // A blank CHID is skipped so that an existing value is not overwritten with an empty
            // one.
            doc.getDefaultCont().set("1", chid);
         }
      }

      //Если есть вложения в ответе от сервера, то мы их апдейтим
      xel = elm.getChild("att_resp");
      // Attachments are updated before the document is saved; if one fails, the document update is
      // not written.
      if(xel != null)
         updateAttachments(xel);

      session.update(docId, doc);

      // Записываем id в map
      idCache.getInternalIds().put(extId, docId);
      IdMapClass mapObject = new IdMapClass(extId, docId);

      Long recordId = session.insert(mapObject);
      idCache.getRecordIds().put(extId, recordId);

      // replicationQuery is a shared field whose parameter is rebound on each call, so the handler
      // must not be used from several threads at once.
      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);

      Handler.writeLog("Добавлен док-т по запросу c id: " +
         elm.getAttribute("id") + " и ответу: " + elm);
   }

   /**
    * Обновление документа по сообщению от сервера
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    * @throws java.io.IOException
    */
   int updateDocument(XmlElement elm)
           throws DocSyncException, IOException
   {Handler.writeLog("[ServerResp] : UPDATE");
      // Создаем содержительный обьект
      String docInfo = elm.getChild("doc_resp").getText();
      ByteArrayInputStream bis = new ByteArrayInputStream(docInfo.getBytes("Cp1251"));
      DefaultContent cont = new DefaultContent(bis, null);

      //находим внутренний id для данного внешнего (в БД)
      String extDocId = idMapper.getExtDocId(elm.getAttribute("id"));
      // The cast does not guard against a missing mapping: unboxing null throws
      // NullPointerException.
      long docId = (Long) idCache.getInternalIds().get(extDocId);
      PersistentDocument doc = (PersistentDocument) session.load(docId);

      doc.setStatus(Integer.parseInt(cont.getValue("ST")));
      Handler.writeLog("[ServerResp] : UPDATE-->ST = " + cont.getValue("ST"));
      doc.setVersion(Integer.parseInt(cont.getValue("V")));
      doc.setAttribule("H", cont.getValue("H"));
      doc.setAttribule("SGS", cont.getValue("SGS"));
      String sgm = cont.getValue("SGM");
      // Sign groups are changed only when SGM is present and non-empty; otherwise the stored mask
      // is kept.
      if ( sgm != null && sgm.length() != 0 )
      {
         doc.setSignGroups(Integer.parseInt(sgm));
      }
      doc.setAttribule("M", cont.getValue("M"));
      doc.setAttribule("C", cont.getValue("C"));
      doc.setAttribule("CC", cont.getValue("CC"));
      doc.setAttribule("BID", cont.getValue("BID"));

      //Если есть вложения в ответе от сервера, то мы их апдейтим
      XmlElement att_resp = elm.getChild("att_resp");
      if(att_resp != null)
         updateAttachments(att_resp);

      session.update(docId, doc);

      // сброс статуса репликации документа
      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);

      Handler.writeLog("Обновлен док-т по запросу c id: " +
         elm.getAttribute("id") + " и ответу: " + elm);

      // Returns the status just taken from ST.
      return doc.getStatus();
   }

   /**
    * Изменение статуса прочитанности документа
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    */
   void setReadStatus(XmlElement elm) throws DocSyncException
   {
      String extDocId = idMapper.getExtDocId(elm.getAttribute("id"));
      long docId = (Long) idCache.getInternalIds().get(extDocId);
      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);

      Handler.writeLog("Изменен статус прочитанности док-та по запросу c id: " +
         elm.getAttribute("id") + " и ответу: " + elm);
   }

   /**
    * Подписание документа
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    * @throws java.io.IOException
    */
   int signDocument(XmlElement elm)
           throws DocSyncException, IOException
   {
      // Создаем содержительный обьект
      String tmp = elm.getText();

      ByteArrayInputStream bis = new ByteArrayInputStream(tmp.getBytes("Cp1251"));
      DefaultContent cont = new DefaultContent(bis, null);

      //находим внутренний id для данного внешнего (в БД)
      long docId = idCache.getInternalId(elm.getAttribute("id"));
      PersistentDocument doc = (PersistentDocument) session.load(docId);

      doc.setStatus(Integer.parseInt(cont.getValue("ST")));
      doc.setVersion(Integer.parseInt(cont.getValue("V")));
      doc.setAttribule("H", cont.getValue("H"));
      doc.setAttribule("SGS", cont.getValue("SGS"));
      String sgm = cont.getValue("SGM");
      if ( sgm != null && sgm.length() != 0 )
      {
         int signGrMask = Integer.parseInt(sgm);

         // для этих типов договоров пришедшая группа подписи
         // добавляется к уже имеющимся
         final String sDocTypeId = doc.getType();
         // For these agreement types the incoming mask is OR-ed into the existing one; for
         // example, existing 0b01 with incoming 0b10 gives 0b11. Every other type replaces the
         // mask.
         if ( "doc/deposit_agreement".equals(sDocTypeId) ||
              "doc/cash_management_agreement".equals(sDocTypeId) )
         {
            signGrMask |= doc.getSignGroups();
         }

         doc.setSignGroups(signGrMask);
      }

      doc.setAttribule("C", cont.getValue("C"));
      doc.setAttribule("CC", cont.getValue("CC"));
      doc.setAttribule("BID", cont.getValue("BID"));

      // M and AGD are written only when present, so an absent value keeps what is already stored.
      if ( cont.getValue("M") != null )
      {
         doc.setAttribule("M", cont.getValue("M"));
      }

      if ( cont.getValue("AGD") != null )
      {
         doc.xcont.set("2", cont.getValue("AGD"));
      }

      session.update(docId, doc);

      // сброс статуса репликации документа
      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);

      // удаляем все DocumentSign, относящиеся к документу
      ObjectQuery ibsql = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[]{docId});
      session.deleteByQuery(ibsql);

      Handler.writeLog("Подписан док-т по запросу c id: " +
         elm.getAttribute("id") + " и ответу: " + elm);

      return doc.getStatus();
   }

   /**
    * Сброс атрибута RCPT_CH документа
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    */
   void resetReceiptChannel(XmlElement elm) throws DocSyncException
   {
      //находим внутренний id для данного внешнего (в БД)
      long docId = idCache.getInternalId(elm.getAttribute("id"));
      PersistentDocument doc = (PersistentDocument) session.load(docId);

      // Only RCPT_CH is reset; the replication status is left unchanged.
      doc.setAttribule("RCPT_CH", "0");

      session.update(docId, doc);
   }

   /**
    * Сохранение изменения статуса документа в БД
    * @param elm - сообщение от сервера
    * @throws com.melrinia.util.DocSyncException
    * @throws java.io.IOException
    */
   void changeDocState(XmlElement elm)
           throws DocSyncException, IOException
   {Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE");
      // Создаем содержительный обьект
      String tmp = elm.getText();

      ByteArrayInputStream bis = new ByteArrayInputStream(tmp.getBytes("Cp1251"));
      DefaultContent cont = new DefaultContent(bis, null);

      //находим внутренний id для данного внешнего (в БД)
      long docId = idCache.getInternalId(elm.getAttribute("id"));
      PersistentDocument doc = (PersistentDocument) session.load(docId);

      doc.setStatus(Integer.parseInt(cont.getValue("ST")));
      Handler.writeLog("[ServerResp] : CHANGE_DOC_STATE-->ST = " + cont.getValue("ST"));
      doc.setVersion(Integer.parseInt(cont.getValue("V")));
      doc.setAttribule("H", cont.getValue("H"));
      doc.setAttribule("SGS", cont.getValue("SGS"));
      String sgm = cont.getValue("SGM");
      if ( sgm != null && sgm.length() != 0 )
      {
         doc.setSignGroups(Integer.parseInt(cont.getValue("SGM")));
      }
      doc.setAttribule("M", cont.getValue("M"));
      doc.setAttribule("C", cont.getValue("C"));
      doc.setAttribule("CC", cont.getValue("CC"));
      doc.setAttribule("BID", cont.getValue("BID"));

      session.update(docId, doc);

      // Local signatures are dropped after a state change, as in signDocument.
      removeDocumentSigns(docId);

      // сброс статуса репликации документа
      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);

      Handler.writeLog("Изменен статус док-та по запросу c id: " +
         elm.getAttribute("id") + " и ответу: " + elm);
   }

   /**
    * Only clears the replication status for the document; the document itself is not modified.
    */
   void queryStatusById(XmlElement elm)
           throws DocSyncException
   {
      String extDocId = elm.getAttributeValue("id");
      Long docId = idMapper.getIntDocId(extDocId);

      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);
   }

   /**
    * Unlike deleteDocument, this removes only the object by its internal id and leaves the
    * external id maps and the attachment store untouched.
    */
   void removeDocument(XmlElement elm)
           throws DocSyncException
   {
      String extDocId = elm.getAttributeValue("id").toString();
      long docId = idMapper.getIntDocId(extDocId);
      session.delete(docId);

      replicationQuery.bindParameter(0, docId);
      session.deleteByQuery(replicationQuery);
   }

   /**
    * обновляет в БД вложения, соответствующие хранящимся на сервере
    *
    * @param xml - распарсенный xml-пакет от сервера
    */
   private void updateAttachments(XmlElement xml)
           throws DocSyncException
   {
      // Each child must carry a numeric intId naming an existing Attachment; a missing object
      // causes a NullPointerException on the assignment.
      for(Enumeration elements = xml.elements(); elements.hasMoreElements();)
      {
         XmlElement curChild = (XmlElement) elements.nextElement();

         long intId = Long.parseLong(curChild.getAttribute("intId"));

         Attachment att = (Attachment) session.load(intId);

         att.externalId = curChild.getAttribute("extId");

         session.update(intId, att);
      }
   }

   /**
    * Удаление подписей документа
    */
   private void removeDocumentSigns(final Long docIntId)
           throws DocSyncException
   {
      ObjectQuery rq = new ObjectQuery(DocumentSign.class, "docId=={0}");
      rq.bindParameter(0, docIntId);
      session.deleteByQuery(rq);
   }
}
