/*
 * Saves client documents sent in a service request: each document record is validated, then either
 * inserted as a new stored document or applied to an existing one, and can then be linked to
 * another document. handle loads system properties once per request and passes each entry to
 * prepareDocument, which runs validateDocument and then insertDocument or updateDocument;
 * linkDocuments runs only after a successful save. Inserts and updates both write a
 * ReplicationStatus row and append a history entry through addHistoryEntry. Each document adds a
 * result code record to the response, followed by its saved fields when it succeeded.
 */
package com.melrinia.ui;

import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.RecordConverter;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.DateUtils;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DocumentContent;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.ClientSyncHelper;
import com.melrinia.sinker.DocumentNumberGenerator;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SignActionRecord;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.WaitCommitException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Handles one kind of service request; all work is done against the DatabaseSession passed in the
 * "$client_db" request parameter, apart from system properties, which come from
 * SinkerServer.getIbankDb().
 */
public class DocumentSaver implements RequestHandler {
  /**
   * Reloaded at the start of every handle call and then passed down to prepareDocument and
   * validateDocument as a parameter.
   */
  private Map systemProperties;
  /**
   * Maps a document type to the content positions whose values must also match when a document
   * number may repeat across accounts; appendAccountConditions and bindAccountParams both read it.
   */
  private static final Map docTypeAccountKeys = new HashMap();

  static {
    // Only "doc/payment" is configured: attribute "acc" points to content position 5 and "bic" to
    // position 8.
    Properties props = new Properties();
    props.put("acc", "5");
    props.put("bic", "8");
    docTypeAccountKeys.put("doc/payment", props);
  }

  public boolean usesClientDb() {
    return false;
  }

  /**
   * Each element of the request context is a Vector whose element 0 is a header record, element 1
   * is the document record, and element 2 is an address list when the header's OC count is above
   * zero. Errors raised before the inner try (a missing or unknown content type, an unparsable OC
   * or ID) abort the whole request. Errors inside the try only mark that one document with code 4,
   * and the loop moves on to the next document.
   */
  public Response handle(ServiceRequest req) throws ServiceException {
    DatabaseSession ds = (DatabaseSession) req.parameters.get("$client_db");
    Vector resultVect1;
    String commentEncoding;
    KeyValueContent head;
    String contentType;
    KeyValueContent cliColEncoding;
    String docId;
    String operationType;
    Object[] keyValues;
    // A context that is not a Vector is taken to be a single document entry and is wrapped so that
    // the loop below handles both cases alike.
    if (req.context instanceof Vector)
      resultVect1 = (Vector) req.context;
    else {
      resultVect1 = new Vector();
      resultVect1.addElement(req.context);
    }
    // Read once per request, so all documents in a batch are checked against the same property
    // values.
    systemProperties = loadSystemProperties();
    Vector resultVect2 = new Vector();
    Enumeration en_res = resultVect1.elements();
    while (en_res.hasMoreElements()) {
      Vector vect = (Vector) en_res.nextElement();
      head = (KeyValueContent) vect.elementAt(0);
      contentType = head.getString("CT");
      docId = head.getString("ID");
      operationType = head.getString("O");
      if (contentType == null) {
        throw new ServiceException(4,
          Messages.getMessage("ParamNotFound", "Content-Type"));
      }
      if (SinkerServer.getEntityResource(contentType) == null) {
        throw new ServiceException(4,
          Messages.getMessage("UnknownDocumentType", contentType));
      }
      // The record is converted to a positional value array; validateDocument and the
      // account-based queries later index into this array by position.
      keyValues =
        RecordConverter.fromRecord(contentType, ((KeyValueContent) vect.elementAt(1)));
      // адреса документа
      int addresCount = 0;
      // OC holds the number of addresses; if it is absent, no addresses are read and element 2 is
      // never accessed.
      String addAttr = head.getString("OC");
      if (addAttr != null) {
        addresCount = Integer.parseInt(addAttr);
      }
      Vector vectAddress = null;
      StringBuilder addresess = new StringBuilder();
      // Each address adds two lines, so two addresses of types A and B give
      // "ADDRESS_TYPE=A\nADDRESS=x\nADDRESS_TYPE=B\nADDRESS=y\n"; the result is stored in the
      // document's OA attribute.
      for (int i = 0; i < addresCount; i++) {
        if (i == 0) vectAddress = (Vector) vect.elementAt(2);
        KeyValueContent attrAddress = (KeyValueContent) vectAddress.elementAt(i);
        String addAd = (String) attrAddress.getFieldValue("ADDRESS_TYPE");
        String addressTxt = (String) attrAddress.getFieldValue("ADDRESS");
        addresess.append("ADDRESS_TYPE=").append(addAd).append('\n');
        addresess.append("ADDRESS=").append(addressTxt).append('\n');
      }
      // A missing ID means a new document is inserted; any other value must parse as a long, and
      // it selects the existing document to update.
      Long id 
        = ((docId == null) ? null : new Long(docId));
      String pattern = head.getString("PATTERN");
      // Only the exact string "1" marks a pattern. Patterns skip the required-field, number and
      // date checks and are stored with status 9003 instead of 9000.
      boolean isPattern 
        = (pattern != null) && pattern.equals("1");
      KeyValueContent sub = null;
      try {
        commentEncoding = head.getString("CLIENT_COMMENT");
        sub =
          prepareDocument(
            contentType,
            id,
            keyValues,
            operationType,
            systemProperties,
            ds,
            commentEncoding,
            addresess.toString(),
            isPattern);
        // prepareDocument always sets ID, either to the new key from insertDocument or to the
        // existing id, so this parse gets the key of the document that was just saved.
        Long newDocId = new Long(sub.getString("ID"));
        String linkedDocId = head.getString("LINK_DOC_ID");
        String linkedDocType = head.getString("LINK_DOC_TYPE");
        // Linking is done only when LINK_DOC_ID has non-blank text; LINK_DOC_TYPE is stored as
        // given.
        if (linkedDocId != null && linkedDocId.trim().length() != 0) {
          linkDocuments(ds, contentType, newDocId, linkedDocType, linkedDocId);
        }
        cliColEncoding = new KeyValueContent("");
        cliColEncoding.putField("code", "0");
      } catch (Throwable ex) {
        SinkerServer.logError(ex);
        cliColEncoding = new KeyValueContent("");
        cliColEncoding.setField("code", "4");
        cliColEncoding.putField("msg", ex.getMessage());
        sub = null;
      }
      resultVect2.addElement(cliColEncoding);
      // On success the response gets the code 0 record followed by the document fields (CT, ID,
      // ST, V); on failure it gets only the code record.
      if (sub != null) resultVect2.addElement(sub);
    }
    return new Response(req.queryName, resultVect2, "object");
  }

  /**
   * Records that document docId1 of type docType1 is linked to target document docId2, then queues
   * the new link for replication with status "add".
   */
  private void linkDocuments(
    DatabaseSession ds,
    String docType1,
    Long docId1,
    String docType2,
    String docId2)
    throws ServiceException {
    try {
      ObjectQuery query = new ObjectQuery(DocLinks.class, "targetId=={0} && xstatus!={1}");
      query.bindParameter(0, new Long(docId2));
      // связи со статусом 9002 не учитываются
      query.bindParameter(1, new Long(9002L));

      // A target that already has two or more links (links with xstatus 9002 not counted) is
      // refused, so a target can carry at most two counted links.
      SortableObjectSet os = ds.query(query);
      if (os.size() >= 2)
        throw new ServiceException(
          4,
          Messages.getMessage("CanNotLink2Document"));

      // связываемый документ должен принадлежать данному клиенту
      PersistentDocument target = (PersistentDocument) ds.load(new Long(docId2));
      // The target must exist and must belong either to the current client or to owner 0; the same
      // rule is used in updateDocument.
      if (target == null
              || (ClientSyncHelper.getClientId(ds) != target.getOwnerId()
                  && target.getOwnerId() != 0)) {
        throw new ServiceException(4,
                                   Messages.getMessage("CanNotSaveDocument"));
      }

      DocLinks docLinks = new DocLinks();
      docLinks.linkedType = docType1;
      docLinks.linkedId = docId1;
      docLinks.targetType = docType2;
      docLinks.targetId = Long.parseLong(docId2);
      // The replication row is keyed by the id of the new DocLinks row, not by either document id.
      Long targetStatusId = ds.insert(docLinks);
      ReplicationStatus status = new ReplicationStatus(targetStatusId, "add");
      ds.insert(status);

      SinkerServer.logMessage("[DocumentSaver] : связывание документов " + docLinks.toString());
    } catch (ChainedException ex) {
      SinkerServer.logError("[DocumentSaver] : связывание документов", ex);
      throw new ServiceException(
        4,
        Messages.getMessage("CanNotSaveDocument"),
        ex);
    }
  }

  /**
   * Runs validation before any write, so a failed check leaves the database unchanged for this
   * document. Returns a record with CT, ID, ST and V filled in.
   */
  private KeyValueContent prepareDocument(
    String contentType,
    Long id,
    Object[] keyValues,
    String operationType,
    Map systemProperties,
    DatabaseSession ds,
    String clientComment,
    String addresess,
    boolean isPattern)
    throws ServiceException {
    KeyValueContent fields = new KeyValueContent("content-type");
    fields.setField("CT", contentType);
    // проверка
    validateDocument(contentType, id, keyValues, systemProperties, ds, isPattern);

    if (id == null) {
      fields.setField(
        "ID",
        insertDocument(
          ds,
          contentType,
          keyValues,
          fields,
          clientComment,
          addresess,
          isPattern));
    } else {
      updateDocument(ds, keyValues, id, fields, operationType, clientComment, addresess, isPattern);
      fields.setField("ID", id.toString());
    }
    return fields;
  }

  private void validateDocument(
    String contentType,
    Long id,
    Object[] content,
    Map systemProperties,
    DatabaseSession ds,
    boolean isPattern)
    throws ServiceException {
    // The same value array is rebuilt as DocumentContent, so that fields can be read by name
    // (NUM_DOC, DATE_DOC) or by index.
    DocumentContent cont = RecordConverter.buildRecord(contentType, content);
    if (cont == null)
      throw new ServiceException(
        4,
        Messages.getMessage("DocumentContentNotFound"));

    // checkRequiredFields returns the id of a missing required field, or null; patterns may be
    // saved with required fields left empty.
    String fieldId = cont.checkRequiredFields();
    if (fieldId != null && !isPattern) {
      throw new ServiceException(
        4,
        Messages.getMessage("RequiredFieldNotFound", cont.getFieldDescByIdx(fieldId)));
    }

    // Budget expense lists, channel settings and any "doc/delivery_" type get no number or date
    // checks at all.
    if (!contentType.equals("doc/budget_expense_list")
      && !contentType.equals("doc/channels_settings")
      && !contentType.startsWith("doc/delivery_")) {
      // Bargain passports, letters and inquiry corrections (see isCorrection) also skip these
      // checks; for any other type only patterns skip them.
      if (contentType.startsWith("doc/bargain_passport") 
        || (contentType.equals("doc/letter"))
        || isCorrection(contentType, cont)) {
        // для этих документов проверка не нужна
      } else if (!isPattern) {
        try {
          SimpleDateFormat dateFormater = DateUtils.getDateFormat();
          // For investment_open, the client attribute switches number uniqueness from the
          // date-period rule to a check within one agreement, using positions 7 (number), 8
          // (date), 41 (contract number) and 1 (agreement id) of the value array; passing id lets
          // an update keep its own number.
          if ("doc/investment_open".equals(contentType) && "true".equals(SinkerServer.readClientAttribute(ds, "documents.investment_open.doc_number.unique_within_agreement"))) {
            String numDoc = (String) (content)[7];
            Date dateDoc = (Date) (content)[8];
            String contractNumberField = (String) (content)[41];
            Long agreemendId = (Long) (content)[1];

            DocumentNumberGenerator util = new DocumentNumberGenerator(
                    numDoc,
                    dateDoc,
                    contractNumberField,
                    id
            );
            if (util.isNumberTaken(agreemendId)) {
              throw new ServiceException(
                      4,
                      Messages.getMessage("DocumentAlreadyExists", Long.toString(agreemendId)));
            }
          } else {
            String uniq_num_doc_period =
                    (String) systemProperties.get("documents.uniq_num_doc_period");

            // An absent property defaults to "year"; "none" turns the uniqueness check off.
            if (uniq_num_doc_period == null)
              uniq_num_doc_period = "year";

            if (!uniq_num_doc_period.equalsIgnoreCase("none")) {
              // Clients whose type attribute is 5 skip the number uniqueness check, and an empty
              // NUM_DOC is never checked.
              if (!isClientType5(ds)) {
                if (cont.getValueByName("NUM_DOC").length() != 0) {
                  Calendar cal = Calendar.getInstance();
                  cal.setTime(
                          dateFormater.parse(cont.getValueByName("DATE_DOC")));
                  Date dateFrom, dateTo;

                  // The window is half-open [dateFrom, dateTo). With DATE_DOC 15 March: "day"
                  // gives 15 March to 16 March, "month" gives 1 March to 1 April, and "year" (also
                  // any unrecognised value) gives 1 January to 1 January of the next year.
                  if (uniq_num_doc_period.equalsIgnoreCase("day")) {
                    dateFrom = cal.getTime();
                    cal.add(Calendar.DATE, 1);
                    dateTo = cal.getTime();
                  } else if (uniq_num_doc_period.equalsIgnoreCase("month")) {
                    cal.set(Calendar.DATE, 1);
                    dateFrom = cal.getTime();
                    cal.add(Calendar.MONTH, 1);
                    dateTo = cal.getTime();
                  } else {
                    cal.set(Calendar.MONTH, 0);
                    cal.set(Calendar.DATE, 1);
                    dateFrom = cal.getTime();
                    cal.add(Calendar.YEAR, 1);
                    dateTo = cal.getTime();
                  }

                  String numDoc = cont.getValueByName("NUM_DOC");
                  // substring(4) strips the "doc/" prefix, so "doc/payment" reads the client
                  // attribute "documents.payment.num_doc.acc_dependent"; only the exact value
                  // "true" turns it on.
                  String numDocAccDependentProperty = "documents."
                          + contentType.substring(4)
                          + ".num_doc.acc_dependent";
                  String numDocAccDependentString = null;
                  boolean numDocAccDependent = false;
                  try {
                    numDocAccDependentString = SinkerServer.readClientAttribute(ds,
                            numDocAccDependentProperty);
                    numDocAccDependent = "true".equals(numDocAccDependentString);
                  } catch (ChainedException ex) {
                    throw new ServiceException(
                            4,
                            Messages
                                    .getMessage("ClientPropertiesNotFound"),
                            ex);
                  }

                  SortableObjectSet os;
                  ObjectQuery query;

                  // числовой номер ищется и как число, и как строка,
                  // остальные номера - только как строка
                  try {
                    // For "42" the query matches content.1 stored as the Integer 42 or as the
                    // string "42". For "A-42" parseInt throws, and the catch branch matches the
                    // string only. The placeholder count differs between the branches, so account
                    // placeholders start at index 5 here and at 4 below.
                    int num = Integer.parseInt(numDoc);

                    String querystr = "type=={0} && status!=7 && status!=28 && "
                            + "content.0>={1} && content.0<{2} && "
                            + "(content.1 == {3} || content.1 == {4})";
                    // When the number depends on the account, duplicates are looked for only among
                    // documents with the same account values. Those values take the placeholders
                    // that follow the number parameters.
                    if (numDocAccDependent) {
                      querystr =
                              appendAccountConditions(querystr, contentType, 5);
                    }
                    // The query looks for documents of the same type, not in status 7 or 28, dated
                    // within the window, with the same number.
                    query = new ObjectQuery(PersistentDocument.class, querystr);
                    query.setParameter(0, contentType);
                    query.setParameter(1, dateFrom);
                    query.setParameter(2, dateTo);
                    query.setParameter(3, Integer.valueOf(num));
                    query.setParameter(4, numDoc);

                    if (numDocAccDependent) {
                      bindAccountParams(query, cont, contentType, 5);
                    }
                  } catch (NumberFormatException ex) {
                    //numDoc содержит часть не-цифр.

                    String querystr = "type=={0} && status!=7 && status!=28 && "
                            + "content.0>={1} && content.0<{2} && content.1 == {3}";
                    if (numDocAccDependent) {
                      querystr =
                              appendAccountConditions(querystr, contentType, 4);
                    }
                    query = new ObjectQuery(PersistentDocument.class, querystr);
                    query.setParameter(0, contentType);
                    query.setParameter(1, dateFrom);
                    query.setParameter(2, dateTo);
                    query.setParameter(3, numDoc);

                    if (numDocAccDependent) {
                      bindAccountParams(query, cont, contentType, 4);
                    }
                  }
                  os = ds.query(query);

                  if (os.size() != 0) {
                    boolean isUniq = true;
                    // Any hit whose key differs from id is a duplicate. When inserting, id is
                    // null, so every hit counts. For types starting with "doc/transactions" no hit
                    // ever counts.
                    for (int i = 0; i < os.size(); ++i) {
                      // в случае обновления не сравнивать с самим собой
                      if (!os.getKey(i).equals(id) && !contentType.startsWith("doc/transactions")) {
                        isUniq = false;
                        break;
                      }
                    }
                    if (!isUniq)
                      throw new ServiceException(
                              4,
                              Messages.getMessage("DocumentAlreadyExists", numDoc));
                  }

                }
              }
            }
          }

          String backdateStr =
                  (String) systemProperties.get("documents.work.backdate");
          // Backdate defaults to 0 days and futuredate to 4, so by default the document date must
          // fall between today and today plus four days.
          int backdate = 0;
          if (backdateStr != null)
            backdate = Integer.parseInt(backdateStr);

          String futuredateStr =
                  (String) systemProperties.get("documents.work.futuredate");
          int futuredate = 4;
          if (futuredateStr != null)
            futuredate = Integer.parseInt(futuredateStr);

          Calendar calDocDate = Calendar.getInstance();
          Calendar calCurDate = Calendar.getInstance();

          // requesting date not older than current date - backdate
          calDocDate.setTime(
                  dateFormater.parse(cont.getValueByName("DATE_DOC")));
          // Formatting and then reparsing the current date drops its time part, so the comparison
          // is made against the start of today.
          calCurDate.setTime(
                  dateFormater.parse(dateFormater.format(new Date())));
          calCurDate.add(Calendar.DATE, -backdate);
          if (calDocDate.before(calCurDate))
            throw new ServiceException(
                    4,
                    Messages.getMessage(
                            "DocumentDateLessCurrent",
                            dateFormater.format(calCurDate.getTime())));

          // requesting date not later than current date + futuredate
          calCurDate.add(Calendar.DATE, backdate + futuredate);
          if (calDocDate.after(calCurDate))
            throw new ServiceException(
                    4,
                    Messages.getMessage(
                            "DocumentDateMoreCurrent",
                            dateFormater.format(calCurDate.getTime())));
        } catch (ChainedException ex) {
          throw new ServiceException(
                  4,
                  Messages.getMessage("SystemPropertiesNotFound"),
                  ex);
        } catch (ParseException ex) {
          // A DATE_DOC that the shared date format cannot parse rejects the document with an empty
          // message.
          throw new ServiceException(4, "", ex);
        }
      }
    }
  }

  /**
   * Overwrites an existing document's content after checking its replication state, its ownership
   * and its status; it clears all signatures and sets the replication queue row to match the
   * status the document had before.
   */
  private void updateDocument(
    DatabaseSession ds,
    Object[] keyValues,
    Long id,
    KeyValueContent fields,
    String operationType,
    String clientComment,
    String addresess,
    boolean isPattern)
    throws ServiceException {
    try {
      // если документ в репликации, то это нельзя изменить
      checkNotChangingStatus(ds, id);
      // Any operation type other than "F" is treated as "T"; only "F" allows the unchanged-content
      // shortcut below.
      if (operationType == null || !operationType.equals("F")) {
        operationType = "T";
      }
      PersistentDocument old = (PersistentDocument) ds.load(id);
      // проверка объекта на принадлежность данному клиенту начало

      if (ClientSyncHelper.getClientId(ds) != old.getOwnerId()
              && old.getOwnerId() != 0) {
        throw new ServiceException(4,
                                   Messages.getMessage("CanNotSaveDocument"));
      }
      // проверка объекта на принадлежность данному клиенту конец
      if (old.isWaitCommit()) {
        throw new WaitCommitException();
      }
      // BID is cleared and OA replaced only on the loaded object; these changes reach the database
      // only through the ds.update at the end.
      old.setAttribule("BID", null);
      old.setAttribule("OA", addresess);
      // With "F" and unchanged content, the method returns the current status and version without
      // calling ds.update, so nothing is written.
      if (operationType.equals("F") && sameContent(old.getContent(), keyValues)) {
        fields.setField("ST", Integer.toString(old.getStatus()));
        fields.setField("V", Integer.toString(old.getVersion()));
        return;
      }
      old.setContent(keyValues);
      // пересохранять можно только документы в допустимых статусах
      int oldStatus = old.getStatus();
      // Channel settings and delivery documents may be saved again in any status; every other
      // document only in one of the listed statuses, otherwise CanNotResaveDocument is raised.
      if (old.getType().equals("doc/channels_settings")
        || (old.getType().startsWith("doc/delivery_"))
        || oldStatus == 0
        || oldStatus == 1
        || oldStatus == 3
        || oldStatus == 6
        || oldStatus == 10
        || oldStatus == 9000
        || oldStatus == 9001
        || oldStatus == 9002
        || oldStatus == 19
        || oldStatus == 20
        || oldStatus == 9003
        || oldStatus == 27
        || oldStatus == 9004
        || oldStatus == 30) {
        // удаление всех подписей при изменении поля документа
        old.setSignGroups(0);
        {
          // Deletes every DocumentSign row of the document, since the content just changed and
          // those signatures cover the old values.
          ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0}");
          query.setParameter(0, id);
          ds.deleteByQuery(query);
        }
        // обновление записи в очереди репликации
        {
          ObjectQuery query =
            new ObjectQuery(ReplicationStatus.class, "doc_id=={0}")
              .setParameter(0, id);
          SortableObjectSet os = ds.query(query);
          // At most one replication row may exist per document; more than one is reported as a
          // constraint violation.
          if (os.size() > 1) {
            throw new ServiceException(
              4,
              Messages.getMessage(
                "DocIdUniqueConstrainViolated",
                id.toString()));
          }
          if (oldStatus == 9000 || oldStatus == 9003) {
            // запись в очереди не меняется
          } else if (oldStatus == 9002
            || oldStatus == 9004) {
            // в любом случае меняет статус
            ReplicationStatus op = new ReplicationStatus(id, "update");
            // For 9002 and 9004 a row must already exist; os.getKey(0) fails if the queue is empty.
            ds.update(os.getKey(0), op);
          } else if (oldStatus == 9001) {
            // For 9001 the row is updated in place: without an external ID an "insert.sign" row
            // goes back to "insert", and with an external ID the row becomes "update".
            ReplicationStatus op = (ReplicationStatus) os.getObject(0);
            if (old.getExternalID() == null) {
              if ("insert.sign".equals(op.status)) {
                op.status = "insert";
                ds.update(os.getKey(0), op);
              }
            } else {
              op.status = "update";
              ds.update(os.getKey(0), op);
            }
          } else {
            // ничего нет, запись стандартная, добавление в очередь
            if (os.size() != 0) {
              throw new RuntimeException("Database Corrupted");
            } else {
              ReplicationStatus op = new ReplicationStatus(id, "update");
              ds.insert(op);
            }
          }
        }
        // The status is set before ST is read below, so the response reports 9000 or 9003; the
        // version is returned as stored and is not increased here.
        old.setStatus(isPattern ? 9003 : 9000);

        fields.setField("ST", Integer.toString(old.getStatus()));
        fields.setField("V", Integer.toString(old.getVersion()));
      } else {
        throw new ServiceException(
          4,
          Messages.getMessage("CanNotResaveDocument"));
      }
      // добавить комментарий
      old.setAttribule("CC", clientComment);
      // добавление данных о сохранении
      addHistoryEntry(old);
      ds.update(id, old);
    } catch (ChainedException ex) {
      SinkerServer.logError("DocumentSaver: updateDocument", ex);
      throw new ServiceException(
        4,
        Messages.getMessage("CanNotSaveDocument"),
        ex);
    } catch (WaitCommitException ex) {
      SinkerServer.logError(
        "DocumentSaver:" + Messages.getMessage("CanNotSaveDocument"),
        ex);
      throw new ServiceException(
        4,
        Messages.getMessage("CanNotSaveDocument")
          + " "
          + Messages.getMessage("CanNotWorkReplDocument"));
    }
  }

  /**
   * Adds a SAVE record carrying the document's current status to the newline-separated history in
   * attribute H. Callers set the new status first, so the record shows the status after saving.
   */
  private void addHistoryEntry(PersistentDocument old) {
    // fill history
    SignActionRecord sar = new SignActionRecord();
    sar.setActionTime(new Date());
    sar.setStateCode(DocumentStatus.valueOf(old.getStatus()));
    sar.setActionCode(DocumentOperationType.SAVE);
    String historyStr = old.getAttribule("H");
    if (historyStr == null || historyStr.length() == 0) {
      historyStr = sar.toTagString();
    } else {
      historyStr = historyStr + "\n" + sar.toTagString();
    }
    // сброс подписей групп
    old.setAttribule("SGS", null);
    old.setAttribule("H", historyStr);
  }

  private String insertDocument(
    DatabaseSession ds,
    String contetnType,
    Object[] keyValues,
    KeyValueContent fields,
    String clientComment,
    String addresess,
    boolean isPattern)
    throws ServiceException {
    try {
      // документ относится к текущему клиенту
      PersistentDocument doc = new PersistentDocument();
      doc.setOwnerId(ClientSyncHelper.getClientId(ds));
      doc.setType(contetnType);
      doc.setContent(keyValues);
      doc.setStatus(isPattern ? 9003 : 9000);
      doc.setVersion(0);
      doc.setAttribule("OA", addresess);
      fields.setField("ST", Integer.toString(doc.getStatus()));
      fields.setField("V", Integer.toString(doc.getVersion()));
      // добавить комментарий
      doc.setAttribule("CC", clientComment);

      //добавление данных о создании
      addHistoryEntry(doc);

      // The document is inserted first because its generated key is needed to create the
      // replication row.
      Long id = ds.insert(doc);
      ReplicationStatus status = new ReplicationStatus(id, "insert");
      ds.insert(status);
      return id.toString();
    } catch (ChainedException ex) {
      SinkerServer.logError("DocumentSaver: insertDocument", ex);
      throw new ServiceException(
        4,
        Messages.getMessage("CanNotSaveDocument"),
        ex);
    }
  }

  /**
   * Compares values pair by pair as formatted, trimmed strings, so "100 " equals "100". Only
   * positions up to the shorter array's length are compared, and an empty array compares as equal.
   */
  private boolean sameContent(Object[] oldValues, Object[] newValues) {
    int length = oldValues.length > newValues.length ? newValues.length : oldValues.length;
    for (int i = 0; i < length; i++) {
      String o = RecordConverter.formatValue(oldValues[i]).trim();
      String n = RecordConverter.formatValue(newValues[i]).trim();
      if (!(o.equals(n))) return false;
    }
    return true;
  }

  /**
   * Reads only the four named properties, and names that are missing from the table are left out
   * of the map; callers fall back to their defaults in that case (year, 0 and 4).
   */
  private Map loadSystemProperties() throws ServiceException {
    try {
      DatabaseSession ds = SinkerServer.getIbankDb();
      ObjectQuery query = new ObjectQuery(SystemProperty.class, "name IN {0}");
      query.setParameter(
        0,
        new String[] {
          "documents.uniq_num_doc_period",
          "documents.work.backdate",
          "documents.extended_chars.enable",
          "documents.work.futuredate" });
      SortableObjectSet props = ds.query(query);
      Map res = new HashMap();
      for (int i = 0; i < props.size(); i++) {
        SystemProperty prop = (SystemProperty) props.getObject(i);
        res.put(prop.name, prop.value);
      }
      return res;
    } catch (ChainedException ex) {
      SinkerServer.logError("DocumentSaver: loadSystemProperties", ex);
      throw new ServiceException(
        4,
        Messages.getMessage("CanNotSaveDocument"),
        ex);
    }
  }

  /**
   * Refuses the save only when the document has exactly one queue row and that row's status is
   * "change_status"; no row at all is accepted.
   */
  private void checkNotChangingStatus(DatabaseSession ds, Long id) throws ServiceException {
    try {
      ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0,
                                                                                              id);
      SortableObjectSet os;
      os = ds.query(query);
      if (os.size() == 1) {
        ReplicationStatus op = (ReplicationStatus) os.getObject(0);
        if ("change_status".equals(op.status)) {
          SinkerServer.logMessage("DocumentSaver: " + Messages.getMessage("CanNotSaveDocument"));
          throw new ServiceException(4,
                                     Messages.getMessage("CanNotSaveDocument"));
        }
      }
    } catch (ChainedException ex) {
      SinkerServer.logError("DocumentSaver: " + Messages.getMessage("CanNotSaveDocument"), ex);
      throw new ServiceException(4,
                                 Messages.getMessage("CanNotSaveDocument"),
                                 ex);
    }
  }

  // проверяет, что тип клиента равен 5
  private boolean isClientType5(DatabaseSession client_ds) throws ServiceException {
    SortableObjectSet client_infos = null;
    try {
      client_infos = client_ds.query(new ObjectQuery(ClientInfo.class, null));
    } catch (ChainedException e) {
      SinkerServer.logError("При получении ClientInfo", e);
      throw new ServiceException(
        4,
        Messages.getMessage("ClientInfoNotFound"),
        e);
    }

    if (client_infos.size() == 0)
      throw new ServiceException(
        4,
        Messages.getMessage("ClientInfoNotFound"));

    ClientInfo ci = (ClientInfo) client_infos.getObject(0);
    XmlElement temp = new XmlElement();
    temp.parse(ci.content);
    // Извлекаем тип
    XmlElement attr = temp.selectElement("attr[@NAME=TYPE]");
    if (attr != null && attr.getIntAttribute("VAL") == 5)
      return true;
    return false;
  }

  /**
   * Adds one "content.<pos> == {n}" term for each entry configured for docType, numbering
   * placeholders upward from startIndex. For doc/payment at index 5 this adds two terms, {5} and
   * {6}, for positions 5 and 8 in enumeration order.
   */
  private String appendAccountConditions(String query, String docType, int startIndex) {
    Properties p = (Properties) docTypeAccountKeys.get(docType);
    int n = startIndex;
    for (Enumeration e = p.keys(); e.hasMoreElements();) {
      String attr = (String) e.nextElement();
      String contentIndex = p.getProperty(attr);
      query += " && content." + contentIndex + " == {" + n + "}";
      n++;
    }
    return query;
  }

  /**
   * Walks the same Properties object in the same enumeration order as appendAccountConditions, so
   * each placeholder index is bound to the value at the content position it was built for.
   */
  private void bindAccountParams(
    ObjectQuery query,
    DocumentContent cont,
    String docType,
    int startIndex)
    throws ChainedException {
    Properties p = (Properties) docTypeAccountKeys.get(docType);
    int n = startIndex;
    for (Enumeration e = p.keys(); e.hasMoreElements();) {
      String attr = (String) e.nextElement();
      String contentIndex = p.getProperty(attr);

      query.setParameter(n++, cont.getValueByIdx(contentIndex));
    }
  }

  /**
   * Only inquiry and inquiry_voucher_docs count as corrections, and only when CORRECTION_INDICATOR
   * is exactly "1"; a blank or missing field means no correction.
   */
  private boolean isCorrection(String contentType, DocumentContent cont) {
    if (contentType.equals("doc/inquiry")
      || contentType.equals("doc/inquiry_voucher_docs")) {
      String field = cont.getValueByName(
              "CORRECTION_INDICATOR");

      String correction_indicator = "";
      if ((field != null) && (field.trim().length() > 0)) {
        correction_indicator = cont.getValueByName(
                "CORRECTION_INDICATOR");
      }
      if ("1".equals(correction_indicator))
        return true;
    }

    return false;
  }
}
