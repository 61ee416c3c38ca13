/*
 * Removes a locally stored document together with its attachment files, replication statuses,
 * external-to-local ID pairs and links, logging each step. deleteDocument records the document ID
 * through the AttachmentStore before any removal and closes that journal in a finally block, so
 * the journal is closed even when a step throws. restoreDocument reads such an ID back from a
 * stream and runs the same removal, with no journal of its own. Both paths end in
 * deleteDocumentRecords, which does nothing if the document no longer loads.
 */
package com.melrinia.util;

import com.melrinia.sinker.LogFactory;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Класс удаляет документы и все, что с ними связано - вложения, статусы репликации,
 * пары идентификаторов и ссылки на документы
 *
 * Удаление может быть инициировано со стороны сервера
 *
 * Этот класс используется и для удаления, и для восстановления БД приложения после
 * прерывания процедуры удаления документа. Для этого в try-блоке
 * записывается идентификатор удаляемого документа
 */

public class DocumentDeleter {
    private final AttachmentStore session;
    private final DatabaseConnection repository;

    public DocumentDeleter(AttachmentStore session, DatabaseConnection repository) {
        this.session = session;
        this.repository = repository;
    }

    /**
     * The ID is written before deleteDocumentRecords starts, so it is already recorded if any
     * later step fails.
     */
    void deleteDocument(long docId) throws DocSyncException, IOException {
        logMessage("Удаление документа и связанных с ним объектов. Внутренний ID документа: " + docId);
        try {
            session.beginOperation(DocOperation.REMOVE_DOC_BY_SERVER);
            session.writeId(docId);
            logDetail("uncommitted.tmp. Записан идентификатор документа " + docId);

            deleteDocumentRecords(docId);
        }finally {
            session.closeJournal();
        }
        logMessage("Удаление документа и связанных с ним объектов завершено");
    }

    /**
     * Expects the stream to be positioned at the long document ID; it performs the same removal as
     * deleteDocument but opens and closes no journal.
     */
    public void restoreDocument(DataInputStream dais) throws DocSyncException, IOException {
        long docId = dais.readLong();
        logMessage("Восстановление локальной БД после прерванного удаления документа. Внутренний ID: " + docId);
        deleteDocumentRecords(docId);
        logMessage("Восстановление БД завершено");
    }

    private void deleteDocumentRecords(long docId) throws DocSyncException, IOException {
        //1. Удаляем файлы "вложения"
        PersistentDocument document = (PersistentDocument) repository.load(docId);
        // A null load means no document record exists, so attachments, statuses, ID pairs and
        // links are all skipped as well; the document itself is removed last.
        if(document != null) {
            List attachments = AttachmentUtil.collectAttachments(document);
            session.deleteAttachments(attachments);

            //2. Удаляем все записи о репликации документа
            ObjectQuery query = new ObjectQuery(ReplicationStatus.class,"doc_id=={0}");

            int statusRecordsDeleted = repository.deleteByQuery(query.setParameter(0, Long.valueOf(docId)));
            logDetail("Удалено " + statusRecordsDeleted + " статусов репликации документа.");

            //3. Удаляем пары ID (внешний-локальный)
            String externalId = document.getExternalID();
            logDetail("Внешний ID документа: " + externalId);

            // A document without an external ID has no ID pair to remove.
            if(externalId != null) {
                query = new ObjectQuery(IdMapClass.class, "ExternalId=={0}");
                int idsDeleted = repository.deleteByQuery(query.setParameter(0, externalId));
                logDetail("Удалено " + idsDeleted + " пар идентификаторов.");
            }

            //4. Удаляем ссылки
            deleteLinks(docId);

            //5. Удаляем документ
            repository.delete(Long.valueOf(docId));
        }
    }

    /**
     * Finds links where the document is on either side, first deletes each link's own replication
     * statuses, keyed by the link's ID from the result set, and then reuses the same query to
     * delete the links. Deleting the statuses first matters, because once the links are gone their
     * IDs can no longer be found.
     */
    private void deleteLinks(long docId) throws DocSyncException {
        DatabaseConnection db = repository;
        ObjectQuery query = new ObjectQuery(DocLinks.class, "linkedId=={0} || targetId=={1}");
        query.bindParameter(0, docId);
        query.bindParameter(1, docId);
        SortableObjectSet result = db.query(query);

        for (int i = 0; i < result.size(); i++) {

            long linkId = result.getKey(i);
            logDetail("Удаление статуса репликации линка с ID = " + linkId + ": " + result.getObject(i));
            ObjectQuery statusQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
            statusQuery.setParameter(0, Long.valueOf(linkId));
            db.deleteByQuery(statusQuery);
        }

        int linksRemoved = db.deleteByQuery(query);
        logMessage("Удалено " + linksRemoved + " линков документа");
    }

    /**
     * Logging is skipped when LogFactory returns no logger; logMessage writes at info level for
     * step boundaries, and logDetail writes at debug level for counts and IDs.
     */
    private void logMessage(String message) {
        ErrorHandler handler = LogFactory.getInstance().getLogger();

        if(handler != null)
            handler.info(message);
    }

    private void logDetail(String message) {
        ErrorHandler handler = LogFactory.getInstance().getLogger();

        if(handler != null)
            handler.debug(message);
    }
}
