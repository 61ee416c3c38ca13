/*
 * Applies server-side document changes to the local database, writing journal records to the
 * attachment store around each step. Both update methods open a journal operation, write id
 * records, update the document through the repository, record its internal id, delete its
 * replication statuses and close the journal in a finally block. The attachment-aware variant
 * first downloads selected attachments and rewrites the document's A attribute to local ids,
 * rolling new ones back on failure. replayPendingUpdates reads a journal stream and performs the
 * deletions its records call for.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.LogFactory;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentSyncService {
    private final AttachmentStore localStore;
    private final DatabaseConnection documentRepository;

    public DocumentSyncService(AttachmentStore localStore, DatabaseConnection documentRepository) {
        this.localStore = localStore;
        this.documentRepository = documentRepository;
    }

    /**
     * Without attachments the journal gets an empty id list before the document update and the
     * internal id after it.
     */
    void updateDocument(long internalId, PersistentDocument document)
            throws DocSyncException, IOException {
        String externalID = document.getExternalID();
        logInfo("Обновление документа в локальной БД в соответствии с серверной информацией." +
                " Внешний ID = " + externalID + ", внутренний ID = " + internalId + ". Начало");
        try {
            localStore.beginOperation(DocOperation.UPDATE_DOC);
            localStore.writeListSize(0);
            documentRepository.update(internalId, document);
            localStore.writeId(internalId);
            deleteReplicationStatuses(internalId);
            logInfo("Обновление документа успешно завершено");
        } finally {
            localStore.closeJournal();
        }
    }

    /**
     * Each attachment entry is a DefaultContent with EXT_ID, SIZE and NAME values; UpdateContext
     * supplies the external ids to download (getExistingIds) and the attachment ids that are
     * journaled and then deleted after the save (getAttachmentIds).
     */
    void updateDocument(long internalId, PersistentDocument document,
                        List attachments, AttachmentSource source)
            throws DocSyncException, SinkerException, IOException {
        String externalID = document.getExternalID();
        logInfo("Обновление документа в локальной БД в соответствии с серверной информацией." +
                " Внешний ID = " + externalID + ", внутренний ID = " + internalId + ". Начало");
        List contents = AttachmentUtil.collectContents(document);
        Map documentsByExternalId = AttachmentUtil.indexByExternalId(contents, documentRepository);
        UpdateContext context = new UpdateContext(this, attachments, contents, documentsByExternalId);
        context.prepare();

        boolean updated = false;
        HashSet newIds = new HashSet();
        try {
            localStore.beginOperation(DocOperation.UPDATE_DOC);
            // Attachments are downloaded before the document update so the A attribute already
            // holds local ids when it is written.
            document.setAttribule("A", buildAttachmentContent(attachments,
                    context.getExistingIds(), documentsByExternalId, newIds, source));
            localStore.writeIds(context.getAttachmentIds());
            documentRepository.update(internalId, document);
            // From here the saved document refers to the new attachments, so the DocSyncException
            // and IOException handlers keep them.
            updated = true;
            localStore.writeId(internalId);
            deleteReplicationStatuses(internalId);
            localStore.deleteAttachments(context.getAttachmentIds());
            logInfo("Обновление документа успешно завершено");
        } catch (DocSyncException databaseException) {
            if (!updated)
                localStore.deleteAttachments(newIds);
            throw databaseException;
        } catch (IOException e) {
            if (!updated)
                localStore.deleteAttachments(newIds);
            throw e;
        } catch (SinkerException se) {
            // A SinkerException removes the new attachments whatever the updated flag says.
            localStore.deleteAttachments(newIds);
            throw se;
        }
        finally {
            localStore.closeJournal();
        }
    }

    /**
     * Reads two counted lists of long ids and then an internal id. If the stream ends before the
     * internal id, the first list's ids read so far are deleted as attachments; otherwise the
     * document's replication statuses and the second list's attachments are deleted. Example: 1,
     * 7, 1, 9, 42 deletes the statuses of document 42 and attachment 9; a stream of just 1, 7
     * deletes attachment 7.
     */
    public void replayPendingUpdates(DataInputStream stream)
            throws DocSyncException, IOException {
        ArrayList firstIds = new ArrayList();
        ArrayList secondIds = new ArrayList();
        Long internalId = null;
        try {
            readIdList(stream, firstIds);
            readIdList(stream, secondIds);
            internalId = new Long(stream.readLong());
        } catch (EOFException e) {
            localStore.deleteAttachments(firstIds);
        }
        if (internalId != null) {
            deleteReplicationStatuses(internalId.longValue());
            localStore.deleteAttachments(secondIds);
        }
    }

    /**
     * Returns every attachment content concatenated, after the journal gets the count of ids to
     * download. An EXT_ID in existingIds is downloaded into a new local ID; any other takes the ID
     * of its repository entry, e.g. EXT_ID 15 uses the entry stored under 15L. EXT_ID is removed
     * before each content is written.
     */
    private String buildAttachmentContent(List contents, Set existingIds, Map documentsByExternalId,
                                          Set newIds, AttachmentSource source)
            throws  DocSyncException, SinkerException, IOException {
        localStore.writeListSize(existingIds.size());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        for (Iterator iter = contents.iterator(); iter.hasNext();) {
            DefaultContent content = (DefaultContent) iter.next();
            long externalId = Long.parseLong(content.getValue("EXT_ID"));
            if (existingIds.contains(new Long(externalId))) {
                loadAttachment(content, source, newIds);
            } else {
                content.set("ID", ((DefaultContent)documentsByExternalId.get(Long.valueOf(externalId))).getValue("ID"));
            }
            content.remove("EXT_ID");
            content.writeTo(buf);
        }
        return buf.toString();
    }

    /**
     * Inserts the local record before streaming the body and puts its id in newIds first, so the
     * caller can delete it if saveContent fails. On success the content's ID becomes the new local
     * id.
     */
    private void loadAttachment(DefaultContent content,
                                AttachmentSource source, Set newIds)
            throws DocSyncException, SinkerException, IOException {
        String externalId = content.getValue("EXT_ID");
        long attachmentId = localStore.insertAttachment(externalId);
        newIds.add(new Long(attachmentId));
        int size = Integer.parseInt(content.getValue("SIZE"));
        InputStream stream = source.openStream(externalId);
        logDetail("Начало загрузки содержимого прикрепления (EXT_ID = " + externalId +
                ", ID = " + attachmentId + ", SIZE = " + size + ")");
        try {
            localStore.saveContent(attachmentId, stream, size);
        } catch (AttachmentException e) {
            // Adds the attachment NAME to the error before rethrowing.
            e.setAttachmentName(content.getValue("NAME"));
            throw e;
        }
        logDetail("Прикрепление загружено");
        content.set("ID", String.valueOf(attachmentId));
    }

    private void deleteReplicationStatuses(long internalId) throws DocSyncException {
        // Matches ReplicationStatus records whose doc_id equals parameter 0, which is bound to
        // internalId.
        ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
        int deletedCount = documentRepository.deleteByQuery(query.setParameter(0, new Long(internalId)));
        logDetail("Удалено " + deletedCount + " статусов репликации документа с внутренним идентификатором "
                + internalId + ".");
    }

    /**
     * Appends each long as it is read, so after an EOFException the list keeps the ids read before
     * it.
     */
    private void readIdList(DataInputStream stream, List list) throws IOException {
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            list.add(new Long(stream.readLong()));
        }
    }

    /**
     * Messages are dropped when LogFactory returns no logger.
     */
    private void logInfo(String message) {
        ErrorHandler handler = LogFactory.getInstance().getLogger();
        if (handler != null) {
            handler.info(message);
        }
    }

    private void logDetail(String message) {
        ErrorHandler handler = LogFactory.getInstance().getLogger();
        if (handler != null) {
            handler.detail(message);
        }
    }

}
