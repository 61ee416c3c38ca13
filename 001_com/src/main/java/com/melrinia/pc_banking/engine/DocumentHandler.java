/*
 * Creates, updates and deletes local documents and their attachments through an IJeevesDao, and
 * records each change in a ReplicationStatus row so the change can later be sent as an insert,
 * update, add or delete. Each public operation loads the PersistentDocument first. It then checks
 * ownership, the wait-commit flag and the document's Status against one of three allow-lists
 * before it edits attributes and writes the document and its replication row. Attachment
 * membership is kept in the document's "A" attribute as a string of encoded Content entries.
 * Attachment ids also collect in "AH" as "#id," tokens, and saveAttach and deleteLink keep both
 * attributes in step with the stored Attachment rows. Save and delete operations append a History
 * entry to the "H" attribute.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import static com.melrinia.sinker.core.document.Status.*;

/**
 * Holds static helpers only; the private constructor blocks instantiation.
 */
public class DocumentHandler {
    private DocumentHandler() {
    }

    /**
     * Statuses in which updateDocument may store new content. "doc/channels_settings" and
     * "doc/delivery_" types are allowed regardless of status. Unlike the other two lists, this one
     * includes ON_EXECUTE and DELETED_PATTERN_LOCAL.
     */
    private static final List<Status> AVAILABLE_STATUSES_TO_UPDATE =
        Collections.unmodifiableList(Arrays.asList(NEW, ON_SIGN, ON_EXECUTE, REJECTED, PREPARED, NEW_LOCAL, ON_SIGN_LOCAL,
            DELETED_LOCAL, FOR_ACCEPTANCE, NOT_ACCEPTED, PATTERN_LOCAL, PATTERN, DELETED_PATTERN_LOCAL, REQUIRES_CONFIRMATION, DRAFT,
            DRAFT_LOCAL, DELETED_DRAFT_LOCAL));
    
    /**
     * Statuses in which saveAttach accepts a new attachment. The list is narrower than the update
     * list: it has no ON_EXECUTE, FOR_ACCEPTANCE, NOT_ACCEPTED, pattern statuses or
     * REQUIRES_CONFIRMATION.
     */
    private static final List<Status> AVAILABLE_STATUSES_TO_SAVE_ATTACH = Collections.unmodifiableList(Arrays.asList(
        NEW, ON_SIGN, REJECTED, NEW_LOCAL, ON_SIGN_LOCAL, DELETED_LOCAL, PREPARED, DRAFT, DRAFT_LOCAL, DELETED_DRAFT_LOCAL));

    /**
     * Statuses deleteDocument accepts. It adds ON_SUBMIT and DELIVERED_TO_CLIENT, which the update
     * list lacks, but has no ON_EXECUTE or DELETED_PATTERN_LOCAL.
     */
    private static final List<Status> AVAILABLE_STATUSES_TO_DELETE = Collections.unmodifiableList(Arrays.asList(
            NEW, ON_SIGN, REJECTED, NEW_LOCAL, ON_SIGN_LOCAL, DELETED_LOCAL, ON_SUBMIT, PREPARED, DELIVERED_TO_CLIENT,
            FOR_ACCEPTANCE, NOT_ACCEPTED, PATTERN_LOCAL, PATTERN, REQUIRES_CONFIRMATION, DRAFT, DRAFT_LOCAL,
            DELETED_DRAFT_LOCAL));

    /**
     * Создание нового документа
     * 
     * @param dao
     *            Dao
     * @param content
     *            контент документа
     * @param oa
     *            идентификатор клиента
     * @return идентификатор документа
     * @throws Exception
     */
    public static Long insertDocument(final IJeevesDao dao, final TypedContent content, final String cc, final String oa, final ContentType contentType) throws Exception {
        // The new document gets version 0 and is owned by the client id from sync info. Its status
        // comes from contentType: PATTERN gives PATTERN_LOCAL, DRAFT gives DRAFT_LOCAL, and
        // anything else gives NEW_LOCAL.
        final PersistentDocument d = new PersistentDocument();
        d.setOwnerId(dao.getClientIdFromSyncInfo());
        d.setType(content.getType());
        d.setContent(ContentConverter.fromTypedContent(content));
        d.setStatus(getLocalStatus(contentType).intValue());
        d.setVersion(0);
        d.setAttribule("OA", oa);
        d.setAttribule("CC", cc);
        // Must run after setStatus, because addSaveHistoryRecord reads the status to choose
        // between SAVE and SAVE_AS_DRAFT; it also clears "SGS".
        addSaveHistoryRecord(d);
        // The id returned by this insert keys the "insert" replication row, so the document has to
        // be inserted first.
        Long documentId = dao.insertOrm(d);
        dao.insertOrm(new ReplicationStatus(documentId, "insert"));
        return documentId;
    }

    /**
     * Изменение существующего документа
     * 
     * @param dao
     *            Dao
     * @param content
     *            контент документа
     * @param oid
     *            идентификатор документа
     * @param oa
     *            идентфикатор клиента
     * @return объект документа
     * @throws Exception
     */
    public static PersistentDocument updateDocument(final IJeevesDao dao, final TypedContent content, final Long oid,
            String drdb, final String cc, final String oa, final ContentType contentType) throws Exception {
        // Проверка на возможность сохранения документа
        checkForReplicationState(dao, oid, "CanNotSaveDocument");

        // Any value other than exactly "F", null included, becomes "T". Only "F" turns on the
        // unchanged-content check below.
        if ((drdb == null) || !"F".equals(drdb)) {
            drdb = "T";
        }

        // The replication check above runs before this load, so a "change_status" row aborts the
        // call before anything is read or written.
        final PersistentDocument d = dao.loadDocumentById(oid);

        // A document owned by another client is rejected, while owner id 0 passes for any client.
        // A document waiting for commit is rejected with both messages joined.
        if ((dao.getClientIdFromSyncInfo() != d.getOwnerId()) && (d.getOwnerId() != 0)) {
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"));
        } else if (d.isWaitCommit()) {
            throw new SinkerException(4,
                    Messages.get("CanNotSaveDocument") + " " + Messages.get("CanNotWorkReplDocument"));
        }else if (!"doc/recall".equals(d.getType())) { //не очищать при сохранении заявку на отзыв платежа
            d.setAttribule("BID", null);
        }
        // "OA" (and the "BID" reset above) are set on the returned object even when the next
        // branch skips saving. Only the else branch calls updateOrm, so those edits reach storage
        // only when a save actually happens.
        d.setAttribule("OA", oa); //$NON-NLS-1$
        // When drdb is "F" and documentCompare finds every compared field equal, nothing is
        // written and no status check runs. In that case even a status outside
        // AVAILABLE_STATUSES_TO_UPDATE returns without an error.
        if ("F".equals(drdb) && (DocumentHandler.documentCompare(d, content))) {
        } else {
            d.setContent(ContentConverter.fromTypedContent(content));

            // The status check comes after the in-memory content change but before any DAO write,
            // so a rejection leaves storage untouched.
            final Status currentStatus = Status.valueOf(d.getStatus());
            if ("doc/channels_settings".equals(d.getType()) || d.getType().startsWith("doc/delivery_")
                    || AVAILABLE_STATUSES_TO_UPDATE.contains(currentStatus)) {
            } else {
                throw new SinkerException(4, Messages.get("CanNotResaveDocument"));
            }
            // New content invalidates existing signatures, so sign groups are reset and stored
            // signs are deleted.
            d.setSignGroups(0);
            dao.deleteDocumentSign(oid);
            // Replication bookkeeping depends on the pre-save status. For NEW_LOCAL, PATTERN_LOCAL
            // and DRAFT_LOCAL any existing row, such as "insert", is kept as it is.
            final ReplicationStatus replication = dao.loadReplicationStatus(oid);
            if (!Arrays.asList(NEW_LOCAL, PATTERN_LOCAL, DRAFT_LOCAL).contains(currentStatus)) {
                // A locally deleted document must already have a replication row, and that row is
                // switched to "update".
                if (Arrays.asList(DELETED_LOCAL, DELETED_PATTERN_LOCAL, DELETED_DRAFT_LOCAL).contains(currentStatus)) {
                    if (replication != null) {
                        replication.status = "update";
                        dao.updateOrm(replication);
                    } else {
                        throw new RuntimeException("Database Corrupted");
                    }
                } else if (currentStatus == ON_SIGN_LOCAL) {
                    // Without an external id, a row reading "insert.sign" goes back to "insert"
                    // and any other row value is left alone. With an external id the row is set to
                    // "update". A missing row throws in both cases.
                    if (d.getExternalID() == null) {
                        if (replication != null) {
                            if ("insert.sign".equals(replication.status)) {
                                replication.status = "insert";
                                dao.updateOrm(replication);
                            }
                        } else {
                            throw new RuntimeException("Database Corrupted");
                        }
                    } else {
                        if (replication == null) {
                            throw new RuntimeException("Database Corrupted");
                        }
                        replication.status = "update";
                        dao.updateOrm(replication);
                    }
                } else if (replication == null) {
                    dao.insertOrm(new ReplicationStatus(oid, "update"));
                } else {
                    throw new RuntimeException("Database Corrupted");
                }
            }

            // The status is reset from contentType whatever it was before. For example, a REJECTED
            // document saved as PATTERN becomes PATTERN_LOCAL. History is then recorded for that
            // new status.
            d.setStatus(getLocalStatus(contentType).intValue());
            d.setAttribule("CC", cc);
            addSaveHistoryRecord(d);
            dao.updateOrm(d);
        }
        return d;
    }

    /**
     * Создание вложения в документ
     * 
     * @param dao
     *            Dao
     * @param bytes
     *            байты вложения
     * @param name
     *            файл вложения
     * @param docId
     *            идентификатор документа
     * @param type
     *            тип вложения
     * @return идентификатор вложения
     */
    public static long saveAttach(final IJeevesDao dao, final long docId, final String type, final String name, final byte[] bytes, final boolean append)
            throws SinkerException {
        // The size passed on is the array length, so bytes must not be null.
        final Attachment a = new Attachment();
        a.setBytes(bytes);
        a.setType(type);
        return saveAttach(dao, Long.valueOf(docId), a, name, bytes.length, append);
    }

    /**
     * Создание вложения в документ
     * 
     * @param dao
     *            Dao
     * @param a
     *            вложение
     * @param name
     *            файл вложения
     * @param docId
     *            идентификатор документа
     * @param size
     *            размер вложения
     * @return идентификатор вложения
     */
    public static Long saveAttach(final IJeevesDao dao, final Long docId, final Attachment a, final String name, final long size, final boolean append)
            throws SinkerException {
        // Starts at 0 so the CountersException handler can tell whether the Attachment row had
        // already been inserted.
        Long attachId = 0L;
        try {
            final PersistentDocument d = dao.loadDocumentById(docId);
            final Status currentStatus = Status.valueOf(d.getStatus());
            if (AVAILABLE_STATUSES_TO_SAVE_ATTACH.contains(currentStatus)) {
                // The attachment row is inserted before the document is edited. If a later step
                // throws CountersException, the handler deletes it again.
                attachId = dao.insertOrm(a);
                String allAttaches = d.getAttribule("A");
                if (allAttaches == null) {
                    allAttaches = "";
                }
                // When append is false, every attachment listed in "A" is deleted and "A" and "AH"
                // are both reset, so the new one becomes the only attachment. Example: "A" lists
                // ids 5 and 7 and the new id is 9; rows 5 and 7 are deleted, "A" holds only entry
                // 9, and "AH" becomes "#9,".
                if (!append) {
                    // удаляем из базы
                    final List<Content> attachList = ContentConverter.toContentList(allAttaches);
                    if (!attachList.isEmpty()) {
                        for (final Content tmpCont : attachList) {
                            dao.deleteOrm(new Long(tmpCont.get("ID")));
                        }
                    }
                    allAttaches = "";
                    d.setAttribule("AH", "");
                }

                // SIZE is the value validateAttachSizes later adds up; ID is what deleteLink and
                // deleteAttachments use to match and remove entries.
                final Content newAttach = new Content();
                newAttach.put("ID", attachId.toString());
                newAttach.put("NAME", name);
                newAttach.put("SIZE", Long.toString(size));

                try {
                    // Each encoded entry is appended to the string, so "A" is a run of entries
                    // that toContentList splits back into a list.
                    allAttaches += ContentConverter.toDocumentString(newAttach);
                    d.setAttribule("A", allAttaches);
                } catch (final IOException ioe) {
                    // список вложений остаётся без изменений
                }
                final String attachToAdd = "#" + attachId.toString();

                // С новым телом документа, получаем старую историю вложений и
                // добавляем новый идентификатор
                String attachHistory = d.getAttribule("AH");
                // "AH" is a comma-terminated list. For example, "#3," plus new id 9 gives
                // "#3,#9,". The null branch stops += from producing a leading "null".
                if ((attachHistory != null) && (attachHistory.length() != 0)) {
                    attachHistory += attachToAdd + ",";
                } else {
                    attachHistory = attachToAdd + ",";
                }
                d.setAttribule("AH", attachHistory);
                // One update stores "A" and "AH" together.
                dao.updateOrm(d);
            } else {
                // This SinkerException is not caught by the CountersException handler below, so it
                // reaches the caller unchanged.
                throw new SinkerException(4, Messages.get("CanNotResaveDocument"));
            }
        } catch (final CountersException e) {
            // Undoes the attachment insert. A second CountersException during cleanup is dropped
            // so the caller sees the original cause.
            if (attachId != 0) {
                try {
                    dao.deleteOrm(attachId);
                } catch (final CountersException ce) {
                    // ничего не делаем
                }
            }
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"), e);
        }
        return attachId;
    }

    /**
     * Удаление вложения
     * 
     * @param dao
     *            Dao
     * @param docID
     *            идентфикатор документа
     * @param attachId
     *            идентификатор вложения
     * @throws Exception
     */
    public static void deleteAttach(final IJeevesDao dao, final Long docID, final Long attachId) throws Exception {
        // Must run before the row is deleted, because changeAttachHistory may still load this
        // Attachment to read its externalId.
        deleteLink(dao, docID, attachId);
        dao.deleteOrm(attachId);
    }

    /**
     * Получение вложения
     * 
     * @param dao
     *            Dao
     * @param attachID
     *            идентфикатор вложения
     * @return объект представления контента
     * @throws Exception
     */
    public static TypedContent loadAttach(final IJeevesDao dao, final long attachID) throws Exception {
        // Вложение локально
        final Attachment a = (Attachment) dao.load(attachID);
        // The bytes are decoded with the stored attachment type. That type is set on the result
        // and also copied into its "DOC_TYPE" field.
        final TypedContent tc = ContentConverter.toNamedTypedContentWithType(a.getType(), new java.io.ByteArrayInputStream(a.getBytes()));
        tc.setType(a.getType());
        tc.put("DOC_TYPE", a.getType());

        return tc;
    }

    /**
     * Получение вложения в виде массива байт
     * 
     * @param dao
     *            Dao
     * @param attachID
     *            идентификатор вложения
     * @return массив байт.
     */
    public static byte[] loadRawAttach(final IJeevesDao dao, final long attachID) throws Exception {
        final Attachment a = (Attachment) dao.load(attachID);
        // "doc/attach" bytes are returned as stored. Other types are decoded without passing the
        // type, re-typed, and re-encoded by getEncoded with both flags true.
        if ("doc/attach".equals(a.getType())) {
            return a.getBytes();
        } else {
            final TypedContent tc = ContentConverter.toTypedContentWithType(new java.io.ByteArrayInputStream(a.getBytes()));
            tc.setType(a.getType());
            return ContentConverter.getEncoded(true, true, tc);
        }
    }
    
    /**
     * Works like loadRawAttach, except that non-"doc/attach" bytes are decoded with the type and
     * get a "DOC_TYPE" field before encoding, so that field is part of what getEncoded receives.
     */
    public static byte[] loadRawAttachForSign(final IJeevesDao dao, final long attachID) throws Exception {
        final Attachment a = (Attachment) dao.load(attachID);
        if ("doc/attach".equals(a.getType())) {
            return a.getBytes();
        } else { 
            final TypedContent tc = ContentConverter.toNamedTypedContentWithType(a.getType(), new java.io.ByteArrayInputStream(a.getBytes()));
            tc.setType(a.getType());
            tc.put("DOC_TYPE", a.getType());
            return ContentConverter.getEncoded(true, true, tc);
        }
    }

    /**
     * Проверка доступности вложений
     * 
     * @param dao
     *            Dao
     * @param newAttachmentsList
     *            список вложений
     * @param docId
     *            идентификатор документа
     * @param docType
     *            тип документа
     * @throws Exception
     */
    public static void validateAttachSizes(final IJeevesDao dao, final List<Long> newAttachmentsList, final Long docId, final String docType)
            throws Exception {
        // Passes an empty edited list, so every attachment already in "A" counts toward the total.
        validateAttachSizes(dao, newAttachmentsList, docId, docType, Collections.<Long> emptyList());
    }

    public static void validateAttachSizes(final IJeevesDao dao, final List<Long> newAttachmentsList, final Long docId, final String docType,
            final List<Long> editedAttaches) throws Exception {
        // The default limit is 1 MiB (1048576 bytes) when the property is missing.
        // "doc/bargain_confirmation" reads the employee key and every other type reads the client
        // key. A non-numeric property value throws NumberFormatException.
        int maxSize = 1024 * 1024;
        final String sizeKey =
            "doc/bargain_confirmation".equals(docType) ? "documents.attachments.employee.max_size"
                    : "documents.attachments.client.max_size"; //$NON-NLS-1$ //$NON-NLS-0$
        final String sizeInString = dao.getClientProperty(sizeKey);
        if (sizeInString != null) {
            maxSize = Integer.parseInt(sizeInString);
        }

        // Считываем размеры уже прикреплененных вложений
        int totalSize = 0;
        final PersistentDocument d = dao.loadDocumentById(docId);
        final String attachments = d.getAttribule("A");
        if ((attachments != null) && (attachments.length() > 0)) {
            for (final Content cont : ContentConverter.toContentList(attachments)) {
                final String attachSizeString = cont.get("SIZE"); //$NON-NLS-1$
                final Long attachId = Long.parseLong(cont.get("ID")); //$NON-NLS-1$
                // Existing entries without SIZE add nothing, and ids listed in editedAttaches are
                // left out of the sum. Every entry must carry a numeric ID, or parseLong throws.
                if ((attachSizeString != null) && !editedAttaches.contains(attachId)) {
                    totalSize += Integer.parseInt(attachSizeString);
                }
            }
        }

        // Elements are treated as sizes. Each one must be between 1 and maxSize, so a zero or
        // negative size fails with AttachUploadError even when the total would fit.
        for (final Long attachSize : newAttachmentsList) { // Проверяем размеры
            // загружаемых файлов
            if ((attachSize > 0) && (attachSize <= maxSize)) {
                totalSize += attachSize;
            } else {
                throw new SinkerException(4, Messages.get("AttachUploadError"));
            }
        }
        // Example: limit 1048576, existing 600000, new 500000. The new file passes the per-file
        // check, but the total of 1100000 is over the limit, so the error reports the limit
        // formatted by convertFileSize.
        if (totalSize > maxSize) {
            throw new SinkerException(4, Messages.get("MaxAttachSizeExceeded", convertFileSize(maxSize)));
        }
    }

    /**
     * Связывание документов
     * 
     * @param dao
     *            Dao
     * @param linkedType
     *            тип документа в связке
     * @param linkedId
     *            идентификатор документа в связке
     * @param targetType
     *            тип документа-цели
     * @param targetId
     *            идентификатор документа-цели
     * @throws Exception
     */
    public static void linkDocuments(final IJeevesDao dao, final String linkedType, final Long linkedId, final String targetType, final Long targetId)
            throws Exception {
        // Stores the link row, then adds an "add" replication row keyed by the link's own id and
        // writes a log line.
        final DocLinks docLink = new DocLinks();
        docLink.linkedType = linkedType;
        docLink.linkedId = linkedId;
        docLink.targetType = targetType;
        docLink.targetId = targetId;
        final Long linkId = dao.insertOrm(docLink);
        dao.insertOrm(new ReplicationStatus(linkId, "add"));
        Handler.writeLog("[DocumentHandler] : связывание документов " + docLink.toString());
    }

    /**
     * Удаление документа/статуса
     * 
     * @param dao
     *            Dao
     * @param docId
     *            идентификатор документа
     * @throws Exception
     */
    public static void deleteDocument(final IJeevesDao dao, final Long docId) throws Exception {
        final PersistentDocument d = dao.loadDocumentById(docId);
        // The ownership check is skipped for "doc/letter" and "doc/statement". Other types owned
        // by a different non-zero owner are rejected. Wait-commit documents are rejected whatever
        // their type.
        if (!"doc/letter".equals(d.getType()) && !"doc/statement".equals(d.getType()) && (dao.getClientIdFromSyncInfo() != d.getOwnerId())
                && (d.getOwnerId() != 0)) {
            throw new SinkerException(4, Messages.get("CanNotDeleteDocument"));
        } else if (d.isWaitCommit()) {
            throw new SinkerException(4,
                    Messages.get("CanNotDeleteDocument") + " " + Messages.get("CanNotWorkReplDocument"));
        }

        final Status currentStatus = Status.valueOf(d.getStatus());
        // The replication check runs only after the status check. It blocks "change_status" and
        // also returns the row that is reused further down.
        if (AVAILABLE_STATUSES_TO_DELETE.contains(currentStatus)) {
            // check for repl (тут же загружается ReplStatus)
            final ReplicationStatus replication = checkForReplicationState(dao, docId, "CanNotDeleteDocument");

            // delete link'ов
            boolean delnotweb = true;
            final String dtype = d.getType();
            // Links of "doc/payment", "doc/payment_app" and "doc/budget_expense_list" documents
            // are removed only when the document has no external id. For every other type they are
            // always removed.
            if ("doc/payment".equals(dtype) || "doc/payment_app".equals(dtype) || "doc/budget_expense_list".equals(dtype)) {
                delnotweb = (d.getExternalID() == null);
            }
            if (delnotweb) {
                // Collects links where the document is the linked side and links where it is the
                // target.
                List<DocLinks> baseLinks = getDocLinks(dao, docId);
                for (DocLinks docLinks : baseLinks) {

                    // при удалении платежных поручений/поручений на списание
                    // удаляем ЭС
                    if (("doc/payment".equals(dtype) || "doc/payment_app".equals(dtype)) && "doc/budget_expense_list".equals(docLinks.targetType)) {
                        final Long esdoc = docLinks.targetId;
                        dao.deleteOrm(esdoc); // удаляем ЭС
                        dao.deleteReplicationStatus(esdoc); // удаляем статус
                        // репликации по ЭС
                    }

                    List<DocLinks> links;
                    // For each link, all links sharing that linkedId (when this document is the
                    // linked side) or that targetId (otherwise) are fetched again. Each of them is
                    // deleted together with its replication row.
                    if (docId.equals(docLinks.linkedId)) {
                        links = dao.listDocLinksByLinkedId(docLinks.linkedId);
                    } else {
                        links = dao.listDocLinksByTargetId(docLinks.targetId);
                    }
                    for (final DocLinks link : links) {
                        final Long linkedId = link.oid;
                        dao.deleteReplicationStatus(linkedId);
                        dao.deleteOrm(linkedId);
                    }
                }
            }

            // A document with no external id is removed outright, along with its attachments and
            // replication row. A document that has one is only marked as locally deleted and
            // flagged for deletion.
            if (d.getExternalID() == null) {
                dao.deleteOrm(docId);
                deleteAttachments(dao, d);
                // удаляем статус репликации
                dao.deleteReplicationStatus(docId);
            } else {
                Status docStatus;
                // Example: PATTERN or PATTERN_LOCAL maps to DELETED_PATTERN_LOCAL, the draft
                // statuses map to DELETED_DRAFT_LOCAL, and NEW, ON_SUBMIT and the others map to
                // DELETED_LOCAL.
                switch (currentStatus) {
                case PATTERN:
                case PATTERN_LOCAL:
                    docStatus = DELETED_PATTERN_LOCAL;
                    break;
                case DRAFT:
                case DRAFT_LOCAL:
                case DELETED_DRAFT_LOCAL:
                    docStatus = DELETED_DRAFT_LOCAL;
                    break;
                default:
                    docStatus = DELETED_LOCAL;
                }
                // The status is set before the history entry so the entry records the deleted
                // status.
                d.setStatus(docStatus.intValue());
                addDeleteHistoryRecord(d);
                // помечаем локально удаленными
                dao.updateOrm(d);

                // помечаем на удаление
                if (replication != null) {
                    // The row loaded by checkForReplicationState is reused when present, so the
                    // document ends with a single "delete" row.
                    replication.status = "delete";
                    dao.updateOrm(replication);
                } else {
                    dao.insertOrm(new ReplicationStatus(docId, "delete"));
                }
            }
        } else {
            throw new SinkerException(4, Messages.get("CanNotDeleteDocumentWithCurrentState"));
        }
    }

    /**
     * Получение статуса для сохранения в локальной БД
     * 
     * @param contentType
     *            текущий статус на сайте
     * @return объект статуса
     */
    public static Status getLocalStatus(final ContentType contentType) {
        // Only PATTERN and DRAFT get their own local status; every other content type maps to
        // NEW_LOCAL.
        switch (contentType) {
        case PATTERN:
            return PATTERN_LOCAL;
        case DRAFT:
            return DRAFT_LOCAL;
        default:
            return NEW_LOCAL;
        }
    }

    /**
     * Добавление информации о сохранении (когда был создан/изменен)
     * 
     * @param persistent
     *            представление документа
     */
    private static void addSaveHistoryRecord(final PersistentDocument persistent) {
        // Reads the status already set on the document, so callers must set the status first.
        // DRAFT_LOCAL records SAVE_AS_DRAFT and everything else records SAVE.
        final History newHistory = new History();
        newHistory.setActionTime(new Date());
        final Status status = Status.valueOf(persistent.getStatus());
        newHistory.setStatus(status);
        if (status == DRAFT_LOCAL) {
            newHistory.setActionType(ActionType.SAVE_AS_DRAFT);
        } else {
            newHistory.setActionType(ActionType.SAVE);
        }
        String docsHistory = persistent.getAttribule("H"); //$NON-NLS-1$
        final String curHistory;
        // Entries are separated by newlines, and a null or empty "H" starts a new list.
        if (StringUtils.isEmpty(docsHistory)) {
            curHistory = newHistory.generateDocsHistory();
        } else {
            curHistory = docsHistory + "\n" + newHistory.generateDocsHistory(); //$NON-NLS-1$
        }
        // очистка информации о группах
        persistent.setAttribule("SGS", null); //$NON-NLS-1$
        persistent.setAttribule("H", curHistory); //$NON-NLS-1$
    }

    /**
     * Добавление информации об удалении (когда был помечен на удаление)
     * 
     * @param persistent
     *            представление документа
     */
    private static void addDeleteHistoryRecord(final PersistentDocument persistent) {
        // Uses the same newline-separated "H" format as addSaveHistoryRecord with a DELETE action,
        // but leaves "SGS" untouched.
        final History newHistory = new History();
        newHistory.setActionTime(new Date());
        newHistory.setStatus(Status.valueOf(persistent.getStatus()));
        newHistory.setActionType(ActionType.DELETE);

        String docsHistory = persistent.getAttribule("H"); //$NON-NLS-1$
        String curHistory;
        if ((docsHistory == null) || docsHistory.length() == 0) {
            curHistory = newHistory.generateDocsHistory();
        } else {
            curHistory = docsHistory + "\n" + newHistory.generateDocsHistory(); //$NON-NLS-1$
        }
        persistent.setAttribule("H", curHistory); //$NON-NLS-1$
    }

    /**
     * Проверка на возможность редактирования/удаления
     * 
     * @param dao
     *            Dao
     * @param oid
     *            идентификатор документа
     * @throws CountersException
     */
    private static ReplicationStatus checkForReplicationState(final IJeevesDao dao, final Long oid, final String errorMessageKey)
            throws CountersException, SinkerException {
        // Only a "change_status" row blocks the action. No row, or a row with any other value,
        // passes, and the row (possibly null) is returned for reuse.
        final ReplicationStatus replication = dao.loadReplicationStatus(oid);
        if ((replication != null) && "change_status".equals(replication.status)) {
            throw new SinkerException(4, Messages.get(errorMessageKey));
        }
        return replication;
    }

    /**
     * Сравнение документов завулмка и полученного от клиента
     * 
     * @param persistent
     *            представление документа
     * @param content
     *            объект представления контента
     * @return результат сравнения
     */
    private static boolean documentCompare(final PersistentDocument persistent, final TypedContent content) {
        // сравнение полей
        final ContentMeta meta = ContentConverter.getDocDef(persistent.getType());
        // Fields are compared as strings through the ContentMeta of the stored type, and only up
        // to the shorter array. So old [a, b] and new [a, b, c] count as equal, and two null
        // values count as equal.
        final Object[] oldDoc = persistent.getContent();
        final Object[] newDoc = ContentConverter.fromTypedContent(content);
        final int len = (oldDoc.length > newDoc.length) ? newDoc.length : oldDoc.length;

        for (int i = 0; i < len; i++) {
            final String oldincent = meta.getStringValue(i, oldDoc);
            final String newincent = meta.getStringValue(i, newDoc);
            if (!Objects.equals(oldincent, newincent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Получение типа и идентификатора всех связанных с документом документов
     * 
     * @param dao
     *            Dao
     * @param docId
     *            идентификатор документа
     * @return список связанных документов
     * @throws CountersException
     */
    private static List<DocLinks> getDocLinks(final IJeevesDao dao, final Long docId) throws CountersException {
        // The list returned by listDocLinksByLinkedId is extended in place, so it must be
        // modifiable.
        final List<DocLinks> getLinkedDocResult = dao.listDocLinksByLinkedId(docId);
        getLinkedDocResult.addAll(dao.listDocLinksByTargetId(docId));
        return getLinkedDocResult;
    }

    /**
     * удаление вложений локально
     */
    private static void deleteAttachments(final IJeevesDao dao, final PersistentDocument d) throws CountersException {
        // Deletes each Attachment row listed in "A". The attribute itself is not changed, because
        // deleteDocument removes the document row at the same time. Each entry needs a numeric ID.
        final String attachments = d.getAttribule("A");
        if ((attachments != null) && (attachments.length() > 0)) {
            final List<Content> attachList = ContentConverter.toContentList(attachments);
            for (final Content tmpCont : attachList) {
                dao.deleteOrm(new Long(tmpCont.get("ID")));
            }
        }
    }

    /**
     * Удаляем Контент из места вложения атачмента в документ
     * 
     * @param dao
     *            Dao
     * @param docID
     *            id документа
     * @param attachId
     *            id атачмента
     * @throws Exception
     */
    private static void deleteLink(final IJeevesDao dao, final Long docID, final Long attachId) throws Exception {
        // Rebuilds "A" from every entry whose ID differs from attachId. A null or empty "A" is
        // written back as an empty string.
        final PersistentDocument d = dao.loadDocumentById(docID);
        final StringBuilder allAttaches = new StringBuilder();
        final String attachments = d.getAttribule("A");
        if ((attachments != null) && (attachments.length() > 0)) {
            try {
                final List<Content> attachList = ContentConverter.toContentList(attachments);
                for (final Content attach : attachList) {
                    if (!attach.get("ID").equals(attachId.toString())) {
                        allAttaches.append(ContentConverter.toDocumentString(attach));
                    }
                }
            } catch (final IOException ioe) {

            }
        }
        d.setAttribule("A", allAttaches.toString());
        // "AH" is adjusted through changeAttachHistory, and one update stores both attributes.
        d.setAttribule("AH", changeAttachHistory(dao, d.getAttribule("AH"), attachId));
        dao.updateOrm(d);
    }

    /**
     * Удаляет из истории вложений локальный идентификатор вложения; если его
     * там нет, добавляет внешний идентификатор вложения
     * 
     * @param dao
     *            Dao
     * @param attachHistory
     *            история вложений
     * @param attachId
     *            идентификатор вложений
     * @throws CountersException
     */
    private static String changeAttachHistory(final IJeevesDao dao, final String attachHistory, final Long attachId) throws CountersException {
        // обновляем історію аттачей
        final StringBuilder result = new StringBuilder();
        // A null history is treated as empty, so the loop below adds nothing.
        final String attHistory = attachHistory != null ? attachHistory : "";
        final String toRemove = "#" + attachId;
        boolean changed = false;
        // Tokens are split on commas. A token equal to "#id" is dropped and the rest are written
        // back, each with a trailing comma. Example: "#3,#9," with id 9 gives "#3,".
        final StringTokenizer strToken = new StringTokenizer(attHistory, ",");
        while (strToken.hasMoreTokens()) {
            final String attach = strToken.nextToken();
            if (!attach.equals(toRemove)) {
                result.append(attach).append(",");
            } else {
                changed = true;
            }
        }
        // локального идентификатора не было - добавляем внешний
        if (!changed) {
            final Attachment a = (Attachment) dao.load(attachId);
            result.append(a.externalId).append(",");
        }
        return result.toString();
    }

    private static String convertFileSize(final long sizeLong) {
        final String sizeWithMetric;
        // Sizes under 1024 are shown as raw bytes, for example 512 gives "512 b".
        if (sizeLong < 1024) {
            sizeWithMetric = sizeLong + " b";
        } else {
            // Picks the unit by powers of 1024: for 1048576 the log ratio is 2, so the letter is
            // "M" and the value is 1.00. Sizes below 1024 never get here, so unitPower is at least 1 and
            // charAt(unitPower - 1) stays in range.
            final int unitPower = (int) (Math.log(sizeLong) / Math.log(1024));
            final String unitLetters = "KMGTPE";
            final String metricName = "" + unitLetters.charAt(unitPower - 1) + "b"; // Metric letter.
            // Example: 1536 gives unitPower 1 and "Kb", and 1536 / 1024 = 1.5 is the value that
            // gets formatted.
            final double sizeDouble = sizeLong / Math.pow(1024, unitPower);
            sizeWithMetric = NumberUtils.format(sizeDouble, 0, 2, true) + " " + metricName; // Metric + letter.
        }
        return sizeWithMetric;
    }
}
