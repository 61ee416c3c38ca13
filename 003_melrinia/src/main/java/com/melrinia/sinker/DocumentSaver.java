/*
 * Saves client documents sent in a request. Each head/body pair is validated, then inserted as a
 * new PersistentDocument or written over an existing one, and may be linked to another document.
 * Each pair is answered with a result content and, on success, a head carrying CT, ID, ST and V.
 * Each write leaves the document in status 9000 with a history line appended and a
 * ReplicationStatus row set. Most errors while saving one document become a code 4 entry instead
 * of ending the batch.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.document.UnicodeContent;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Основной обработчик добавления/обновления (сохранения) документа.
 */
public class DocumentSaver implements DataLoader {
    @Override
    public boolean isReusable() {
        return false;
    }

    /**
     * Основной метод работы обработчика
     * @param request объект запроса
     * @return ответ с данными
     * @throws SinkerException исключительная ситуация в системе
     */
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        // The client database connection and the login key come from request params; a null keyId
        // skips the key-based checks in validateDocument and updateDocument.
        Properties params = request.params;
        DatabaseConnection connection = (DatabaseConnection)params.get("$client_db");
        String keyId = (String)params.get("LOGIN");

        Vector packet = new Vector();
        Vector documents;

        // A Vector is taken as the list of documents; any other datum is wrapped as a one-element
        // list. Each element must itself be a Vector with the head at 0 and the body at 1.
        if (request.data instanceof Vector) {
            documents = (Vector)request.data;
        } else {
            documents = new Vector();
            documents.addElement(request.data);
        }

        Hashtable settings = loadSystemProperties();

        for (Enumeration iter = documents.elements(); iter.hasMoreElements();) {
            DefaultContent head;
            DefaultContent body;
            DefaultContent response;
            String type;
            String idStr;
            String modeFlag;

            Vector pair = (Vector)iter.nextElement();
            head = (DefaultContent)pair.elementAt(0);
            type = head.getValue("CT");
            idStr = head.getValue("ID");
            modeFlag = head.getValue("O");

            // These checks sit outside the per-document try, so a missing or unknown type aborts
            // the whole request and discards the responses already built.
            if (type == null) throw new SinkerException(4, Messages.getMessage("ParamNotFound", "Content-Type"));
            if (Handler.getDocDefenition(type) == null) {
                throw new SinkerException(4, Messages.getMessage("UnknownDocumentType", type));
            }

            // A non-numeric ID likewise throws out of load; a null ID means the document is new.
            Long id = (idStr == null)? null : new Long(idStr);
            // IMPORT counts only as the string true in any letter case; it decides whether a new
            // document gets an import or an insert replication row.
            try {
                body = saveDocument(type, id, (DefaultContent)pair.elementAt(1), modeFlag,
                        settings, connection, head.getValue("CLIENT_COMMENT"), keyId,
                        (request.params.get("IMPORT") != null)&&
                                (((String)request.params.get("IMPORT")).equalsIgnoreCase("true")));
                Long docId = new Long(body.getValue("ID"));

                // Linking runs only after a successful save and only when LINK_DOC_ID is
                // non-blank; the newly saved document becomes the linked side.
                String docDocId = head.getValue("LINK_DOC_ID");
                String docDocType = head.getValue("LINK_DOC_TYPE");
                if (docDocId != null && docDocId.trim().length() != 0) {
                    linkDocuments(connection, type, docId, docDocType, docDocId);
                }

                response = new DefaultContent("");
                response.add("code", "0");
            } catch (Throwable e) {
                // Any failure, including a link failure after the document was already stored,
                // becomes code 4 with the exception message, and no head is added.
                response = new DefaultContent("");
                response.set("code", "4");
                response.add("msg", e.getMessage());
                body = null;
            }

            // With two documents where the second fails, the packet becomes [code 0, head, code
            // 4].
            packet.addElement(response);
            if (body != null) packet.addElement(body);
        }

        return new ServiceResponse(request.uid, packet, "object");
    }

    /**
     * Сохранение документа в базе данных
     * @param type тип документа
     * @param id идентификатор уже существующего документа, null если новый
     * @param body тело документа
     * @param modeFlag режим сохранения: 'T' - (по умолчанию или null) не использовать документ
     * из базы данных, иначе использовать
     * @param settings настройки документа
     * @param connection подключение к клиентской базе данных
     * @param clientComment комментарий
     * @param keyId ключ абонента
     * @param importDocument признак импорта документа
     */
    public DefaultContent saveDocument(String type, Long id, DefaultContent body, String modeFlag,
                                       Hashtable settings, DatabaseConnection connection, String clientComment,
                                       String keyId, boolean importDocument) throws SinkerException {
        DefaultContent head = new DefaultContent("content-type");
        head.set("CT", type);

        DocumentData doc;
        // The type's DocumentData template is filled from the body so that required fields and
        // syntax can be checked before any write.
        doc = DocumentTypes.getDocumentData(type);
        if (doc == null) {
            throw new SinkerException(4, Messages.getMessage("DocumentContentNotFound"));
        }
        doc.applyContent(body);

        validateDocument(type, id, doc, settings, connection, keyId);

        String[] actions = new String[]{"-1", "0"};
        Handler.checkAccountRights(doc, connection, keyId, actions);

        // For UnicodeContent the Content-Type entry is dropped from a copy, so it is not stored
        // with the document content.
        if (body instanceof UnicodeContent) {
            body = body.copy();
            body.remove("Content-Type");
        }

        if (id == null) {
            head.set("ID", insertDocument(connection, type, body, head, clientComment, importDocument));
        } else {
            updateDocument(connection, body, id, head, modeFlag, clientComment, keyId);
            head.set("ID", id.toString());
        }
        return head;
    }

    /**
     * Adjusts a document's single ReplicationStatus row according to its status before the save,
     * since updateDocument passes the old status. 9000 leaves the row alone and 9002 replaces it
     * with update. 9001 turns insert.sign or import.sign back into insert or import when there is
     * no external id, and marks update otherwise. Any other status expects no row and inserts
     * update.
     */
    public static void updateReplicationStatus(DatabaseConnection connection, long id,
                                         String ExternalId, int status) throws DocSyncException, SinkerException
    {
        SortableObjectSet result = connection.query(
                new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, Long.valueOf(id))
        );
        if (result.size() > 1) throw new SinkerException(4, Messages.getMessage("DocIdUniqueConstrainViolated", String.valueOf(id)) );

        switch (status) {
            case 9000:
                break;
            // This case and 9001 use the row at index 0, so they rely on one row already existing.
            case 9002:
                connection.update(result.getKey(0), new ReplicationStatus(Long.valueOf(id), "update"));
                break;
            case 9001:
                ReplicationStatus rs = (ReplicationStatus)result.getObject(0);
                if (ExternalId == null) {
                    // With no external id, only the two .sign states change; any other row status
                    // is left as it is.
                    if ("insert.sign".equals(rs.status)) {
                        rs.status = "insert";
                        connection.update(result.getKey(0), rs);
                    } else if ("import.sign".equals(rs.status)) {
                        rs.status = "import";
                        connection.update(result.getKey(0), rs);
                    }
                } else {
                    rs.status = "update";
                    connection.update(result.getKey(0), rs);
                }
                break;
            default:
                if (result.size() != 0) throw new RuntimeException("Database Corrupted");
                connection.insert(new ReplicationStatus(Long.valueOf(id), "update"));
                break;
        }
    }

    /**
     * Stores a DocLinks row from the saved document to the target, then an add replication row
     * keyed by the new link id. The target may already have at most one link whose xstatus is not
     * 9002: links in states 0 and 9002 count as 1 and linking proceeds, while two active links are
     * refused.
     */
    private void linkDocuments(DatabaseConnection connection, String linkedType, Long linkedId,
                              String targetType, String targetId) throws SinkerException {
        try {
            ObjectQuery q = new ObjectQuery(DocLinks.class, "targetId=={0} && xstatus!={1}");
            // A non-numeric targetId throws NumberFormatException, which bypasses the catch below
            // and is reported by load as a code 4 entry.
            q.bindParameter(0, new Long(targetId));
            q.bindParameter(1, new Long(9002L));
            SortableObjectSet lr = connection.query(q);
            if (lr.size() >= 2) {
                throw new SinkerException(4, Messages.getMessage("CanNotLink2Document"));
            }
            DocLinks link = new DocLinks();
            link.linkedType = linkedType;
            link.linkedId = linkedId;
            link.targetType = targetType;
            link.targetId = Long.parseLong(targetId);
            Long linkId = connection.insert(link);

            connection.insert(new ReplicationStatus(linkId, "add"));

            Handler.writeLog("[DocumentSaver] : связывание документов " + link.toString());
        } catch (DocSyncException e) {
            Handler.writeLog("[DocumentSaver] : связывание документов", e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
        }
    }

    /**
     * Throws on the first problem found: an empty required field, then a field with bad syntax,
     * then type-specific rules. Channel settings, delivery types and budget orders skip the
     * duplicate-number and date-window checks, and every other type runs both.
     */
    private void validateDocument(String type,
                                  Long id,
                                  DocumentData doc,
                                  Hashtable settings,
                                  DatabaseConnection connection,
                                  String keyId)
            throws SinkerException {
        String emptyFieldId = doc.findFirstEmptyId();
        if (emptyFieldId != null) {
            throw new SinkerException(4, Messages.getMessage("RequiredFieldNotFound", doc.getDescById(emptyFieldId)));
        }
        String invalidFieldId = doc.findFirstInvalid();
        if (invalidFieldId != null) {
            throw new SinkerException(4, Messages.getMessage("IncorrectFieldSyntax", doc.getDescById(invalidFieldId)));
        }

        // Дополнительная проверка
        if (type.equals("doc/channels_settings") ||
            type.startsWith("doc/delivery_")) {
            try {
                // For channel settings and delivery types only the key matters: with no login
                // nothing more is checked; otherwise the first certificate for the key must have a
                // non-zero signGroup.
                if (keyId == null) {
                    return;
                }
                SortableObjectSet qr = connection.query(
                        (new ObjectQuery(CertificateInfo.class, "keyId=={0}")).setParameter(0, keyId)
                );
                CertificateInfo cinfo = (CertificateInfo)qr.getObject(0);
                if (cinfo.signGroup == 0) {
                    throw new SinkerException(4,
                        Messages.getMessage("KeyDoesNotPermissionToTheSignature",
                                Handler.getDocDefenition(type).getStringOrDefault("desc", "?"))
                    );
                }
            } catch (DocSyncException e) {
                throw new SinkerException(4, e.getMessage());
            }
            // Настройки каналов взаимодействия с банком к дублированию не проверяем
            return;
        } else if (type.equals("doc/budget_order")) {
            return;
        }

        int backDateInt = 0;
        int futureDateInt = 0;

        SimpleDateFormat sm = new SimpleDateFormat("dd.MM.yyyy");
        try {
            // The uniqueness period defaults to year when the property is unset. none disables the
            // check, and a value other than day, month or year leaves the search with no upper
            // bound.
            String nameMode = (String)settings.get("documents.uniq_num_doc_period");
            String nameMode2;
            if (nameMode == null) nameMode2 = "year";
            else nameMode2 = nameMode;

            // проверка на дубликат
            String strNewDate = doc.getStringField("DATE_DOC");
            Calendar iToCal = Calendar.getInstance();
            // DATE_DOC must be in dd.MM.yyyy form; a parse failure is rethrown below as a
            // SinkerException with an empty message.
            iToCal.setTime(sm.parse(strNewDate));

            String value = doc.getStringField("NUM_DOC");
            // Resident clients and documents without a number are never checked for duplicates.
            if (nameMode2.equalsIgnoreCase("none") ||
                 isResidentClient(connection) ||
                    value.length() == 0) {
                //Проверка на уникальность документа невыполняется.
            } else {
                // The start moves to the first day of the month or year and the end is one period
                // later. In month mode, a date on the 17th searches from the 1st of that month up
                // to, but not including, the 1st of the next; day mode searches just that one day.
                Calendar iEndCal = null;
                if (nameMode2.equalsIgnoreCase("month")) {
                    iToCal.set(Calendar.DAY_OF_MONTH, 1);
                    iEndCal = (Calendar)iToCal.clone();
                    iEndCal.add(Calendar.MONTH, 1);
                }

                if (nameMode2.equalsIgnoreCase("year")) {
                    iToCal.set(Calendar.MONTH, Calendar.JANUARY);
                    iToCal.set(Calendar.DAY_OF_MONTH, 1);
                    iEndCal = (Calendar)iToCal.clone();
                    iEndCal.add(Calendar.YEAR, 1);
                }

                if (nameMode2.equalsIgnoreCase("day")) {
                    iEndCal = (Calendar)iToCal.clone();
                    iEndCal.add(Calendar.DATE, 1);
                }

                ObjectQuery query;
                String numDoc = doc.getStringField("NUM_DOC");
                try {
                    // A numeric number matches whether it is stored as an Integer or as text, so
                    // 42 also finds the text 42; otherwise only the text form is compared.
                    // Documents in status 7 are ignored.
                    int inum = Integer.parseInt(numDoc);

                    query = new ObjectQuery(PersistentDocument.class, "type=={0} && status!=7 && xcont.0>={1} && "+
                        "(xcont.1 == {2} || xcont.1 == {3})" + (iEndCal != null ? " && xcont.0<{4}" : ""));
                    query.setParameter(0, type);
                    query.setParameter(1, iToCal.getTime());
                    query.setParameter(2, new Integer(inum));
                    query.setParameter(3, numDoc);
                    if (iEndCal != null) query.setParameter(4, iEndCal.getTime());

                } catch(NumberFormatException e) {
                    query = new ObjectQuery(PersistentDocument.class, "type=={0} && status!=7 && xcont.0>={1} && " +
                            "xcont.1 == {2}" + (iEndCal != null ? " && xcont.0<{3}" : ""));
                    query.setParameter(0, type);
                    query.setParameter(1, iToCal.getTime());
                    query.setParameter(2, numDoc);
                    if (iEndCal != null) query.setParameter(3, iEndCal.getTime());
                }

                // Any match whose key differs from id is a duplicate; for a new document id is
                // null, so every match counts, while a resaved document does not clash with
                // itself.
                SortableObjectSet qr = connection.query(query);
                if (qr.size() != 0) {
                    for(int i = 0; i < qr.size(); ++i) {
                        if (!qr.getKey(i).equals(id)) {
                            throw new SinkerException(4, Messages.getMessage("DocumentAlreadyExists"));
                        }
                    }
                }
            }

            // проверка сроков
            value = (String)settings.get("documents.work.backdate");
            // Both limits default to 0 days; a non-numeric setting throws NumberFormatException
            // out of this method.
            if (value != null) backDateInt = Integer.parseInt(value);

            value = (String)settings.get("documents.work.futuredate");
            if (value != null) futureDateInt = Integer.parseInt(value);

            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal.setTime(sm.parse(doc.getStringField("DATE_DOC")));
            // Formatting and reparsing today drops the time of day, so dates are compared by
            // calendar day.
            cal2.setTime(sm.parse(sm.format(new Date())));

            // cal2 first becomes today minus backdate, then today plus futuredate, and both ends
            // are inclusive. With backdate 3 and futuredate 5 the allowed range runs from three
            // days ago to five days ahead; with both 0 it is only today.
            cal2.add(Calendar.DATE, -backDateInt);
            if (cal.before(cal2)) {
                throw new SinkerException(4, Messages.getMessage("DocumentDateLessCurrent", sm.format(cal2.getTime())));
            }
            cal2.add(Calendar.DATE, futureDateInt + backDateInt);
            if (cal.after(cal2)) {
                throw new SinkerException(4, Messages.getMessage("DocumentDateMoreCurrent", sm.format(cal2.getTime())));
            }
        } catch (DocSyncException e) {
            // This also covers a DocSyncException from the duplicate query, reported here as
            // missing system properties.
            throw new SinkerException(4, Messages.getMessage("SystemPropertiesNotFound"), e);
        } catch (ParseException e) {
            throw new SinkerException(4, "", e);
        }
    }

    /**
     * Rewrites an existing document. It refuses when a status change is pending or the stored
     * document waits for commit, and in F mode it writes nothing when the stored content text
     * equals the new body.
     */
    private void updateDocument(DatabaseConnection connection, DefaultContent body, Long id,
                                DefaultContent head, String modeFlag, String clientComment, String keyId) throws SinkerException {
        try {
            checkNoPendingStatusChange(connection, id);

            // Any mode other than F becomes T, so F is the only value that enables the
            // unchanged-content shortcut.
            if (modeFlag == null || !modeFlag.equals("F")) modeFlag = "T";

            PersistentDocument savedDoc = (PersistentDocument)connection.load(id);
            if (savedDoc.isWaitCommit()) {
                throw new WaitCommitException();
            }
            // Compares the toString forms of the stored and new content; on a match only the
            // stored status and version are echoed in the head.
            if (modeFlag.equals("F") && (savedDoc.getDefaultCont().toString().equals(body.toString()))) {
                // документ в базе дданных не отличается от присланного - ничего не делаем
                head.set("ST", Integer.toString(savedDoc.getStatus()));
                head.set("V", Integer.toString(savedDoc.getVersion()));
            } else {
                savedDoc.setDefaultContent(body);

                int status = savedDoc.getStatus();
                // Channel settings and delivery types can be resaved in any status; other types
                // only in the listed statuses.
                if (!savedDoc.getType().equals("doc/channels_settings") &&
                    !savedDoc.getType().startsWith("doc/delivery_") &&
                    !Arrays.asList(new Integer[] {0, 1, 6, 21, 22, 3004, 9000, 9001, 9002}).contains(status)) {
                    throw new SinkerException(4, Messages.getMessage("CanNotResaveDocument"));
                } else {
                    // For old status 1 or 9001 with a login, the key needs a certificate, and the
                    // mask ~(0xFFFFFFFF << (signGroup-1)) keeps the chkGroups bits below
                    // signGroup-1. For example, signGroup 3 gives mask 0b11, so 0b100 passes and
                    // 0b010 is refused; signGroup 1 gives mask 0 and never refuses.
                    if (((status == 9001)||
                                (status == 1)) && (keyId != null)) {

                        int chkGroups = savedDoc.getSignGroups();

                        SortableObjectSet res = connection.query((new ObjectQuery(CertificateInfo.class, "keyId=={0}")).setParameter(0, keyId));
                        if (res.size() == 0) {
                            throw new SinkerException(4, Messages.getMessage("KeyDoesNotBelongToTheClient"));
                        }
                        CertificateInfo cinfo = (CertificateInfo)res.getObject(0);
                        int excess = ~(0xFFFFFFFF << (cinfo.signGroup - 1)) & chkGroups;
                        if (excess > 0) {
                            throw new SinkerException(4, Messages.getMessage("ExistingElderSignatureGroup"));
                        }
                    }
                    // Every resave clears the sign groups, and the signature rows are deleted just
                    // below, so the document must be signed again.
                    savedDoc.setSignGroups(0);
                }

                connection.deleteByQuery(
                    (new ObjectQuery(DocumentSign.class, "docId=={0}")).setParameter(0, id)
                );

                // status still holds the old value here; the document moves to 9000 only
                // afterwards, and ST in the head reports the new status.
                updateReplicationStatus(connection, id, savedDoc.getExternalID(), status);
                savedDoc.setStatus(9000);
                head.set("ST", Integer.toString(savedDoc.getStatus()));
                head.set("V", Integer.toString(savedDoc.getVersion()));

                savedDoc.setAttribule("CC", clientComment);
                // Must follow setStatus so that the history entry records 9000.
                addHistoryEntry(savedDoc);

                connection.update(id, savedDoc);
            }
        } catch (DocSyncException e) {
            Handler.writeLog("DocumentSaver: updateDocument", e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
        } catch (WaitCommitException e) {
            // A waiting commit is reported with the replication message appended to the save
            // error.
            Handler.writeLog("DocumentSaver:" + Messages.getMessage("CanNotSaveDocument"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument")
                                              + " " + Messages.getMessage("CanNotWorkReplDocument"));
        }
    }

    /**
     * Appends a SAVE entry with the current time and the document's current status to the H
     * attribute, separated by newlines, or starts H when it is empty, and clears SGS. Callers set
     * the new status first.
     */
    private void addHistoryEntry(PersistentDocument doc) {
        SignHistoryEntry se =  new SignHistoryEntry();
        se.setActionTime(new Date());
        se.setStateCode(doc.getStatus());
        se.setActionCode(StatusMapper.getActionByType("SAVE"));

        String v = doc.getAttribule("H");
        if ((v == null)||(v.length() == 0)) v = se.toHistoryLine();
        else v += "\n" + se.toHistoryLine();

        doc.setAttribule("SGS", null);
        doc.setAttribule("H", v);
    }

    /**
     * Stores a new document in status 9000 with version 0, fills ST and V in the head, and adds an
     * import or insert replication row under the new id, which is returned as text.
     */
    private String insertDocument(DatabaseConnection connection, String type, DefaultContent body, DefaultContent head,
                                  String clientComment, boolean importDocument)
            throws SinkerException {
        try {
            PersistentDocument doc = new PersistentDocument();
            doc.setType(type);
            doc.setDefaultContent(body);
            doc.setStatus(9000);
            doc.setVersion(0);

            head.set("ST", Integer.toString(doc.getStatus()));
            head.set("V", Integer.toString(doc.getVersion()));

            doc.setAttribule("CC", clientComment);
            addHistoryEntry(doc);

            Long id = connection.insert(doc);

            if (importDocument) {
                connection.insert(new ReplicationStatus(id, "import"));
            } else {
                connection.insert(new ReplicationStatus(id, "insert"));
            }

            return id.toString();
        } catch (DocSyncException e) {
            Handler.writeLog("DocumentSaver: insertDocument", e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
        }
    }

    /**
     * Reads the three document properties from the main database, not the client connection;
     * absent properties are simply missing, so validateDocument applies its defaults.
     */
    private Hashtable loadSystemProperties() throws SinkerException {
        try {
            DatabaseConnection mainDB = Handler.getMainDatabase();
            ObjectQuery propQuery = new ObjectQuery(SystemProperty.class, "name IN {0}");
            propQuery.setParameter(0, new String[]{
                    "documents.uniq_num_doc_period", "documents.work.backdate", "documents.work.futuredate"
            });
            SortableObjectSet list = mainDB.query(propQuery);
            Hashtable result = new Hashtable();
            for (int i = 0; i < list.size(); ++i) {
                SystemProperty prop = (SystemProperty)list.getObject(i);
                result.put(prop.name, prop.value);
            }
            return result;
        } catch (DocSyncException e) {
            Handler.writeLog("DocumentSaver: loadSystemProperties", e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
        }
    }

    /**
     * Refuses only when the document has exactly one replication row and its status is
     * change_status; no row or any other status passes.
     */
    private void checkNoPendingStatusChange(DatabaseConnection connection, Long id) throws SinkerException {
        try {
            SortableObjectSet set = connection.query(
                new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, id)
            );
            if ((set.size() == 1) && "change_status".equals(((ReplicationStatus)set.getObject(0)).status)) {
                Handler.writeLog("DocumentSaver: " + Messages.getMessage("CanNotSaveDocument"));
                throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"));
            }
        } catch (DocSyncException e) {
            Handler.writeLog("DocumentSaver: " + Messages.getMessage("CanNotSaveDocument"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveDocument"), e);
        }
    }

    /**
     * Resident only when the first clients reference row has RESIDENT_FLAG equal to 2; a missing
     * row or flag gives false, so duplicates are checked.
     */
    private boolean isResidentClient(DatabaseConnection connection) throws SinkerException {
        SortableObjectSet clientSet;
        try {
            clientSet = connection.query(
                new ObjectQuery(Reference.class, "name==\"clients\"")
            );
        } catch (DocSyncException e) {
            Handler.writeLog("При получении ClientInfo", e);
            throw new SinkerException(4, Messages.getMessage("ClientInfoNotFound"), e);
        }

        BigDecimal resident;
        if (clientSet.size() > 0) {
            resident = (BigDecimal)((Reference)clientSet.getObject(0)).getFieldByName("RESIDENT_FLAG");
            if (resident != null) {
                return (resident.longValue() == 2);
            }
        }
        return false;
    }
}
