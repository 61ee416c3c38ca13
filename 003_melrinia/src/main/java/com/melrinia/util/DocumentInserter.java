package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.LogFactory;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Inserts a document with its attachments, recording each step in a journal so that readIdMap can
 * undo or finish an interrupted insert.
 */
public class DocumentInserter {

    private final AttachmentStore database;
    private final DatabaseConnection documentStore;
    private Collection attachments;
    private AttachmentSource attachmentStore;
    private long localId;

    public DocumentInserter(AttachmentStore database, DatabaseConnection documentStore) {
        this.database = database;
        this.documentStore = documentStore;
    }

    public void setAttachments(Collection attachments) {
        this.attachments = attachments;
    }

    public void setAttachmentStore(AttachmentSource attachmentStore) {
        this.attachmentStore = attachmentStore;
    }

    /**
     * The journal order is list size, attachment IDs, document ID, then IdMap ID, and readIdMap
     * reads it back in exactly that order.
     */
    long insertDocument(PersistentDocument doc) throws DocSyncException, SinkerException, IOException {
        ErrorHandler log = LogFactory.getInstance().getLogger();
        String externalId = doc.getExternalID();
        logMessage("Добавление в локальную БД нового документа. Внешний ID = " + externalId);
        ArrayList addedAttachments = new ArrayList();
        Long persistentId = null;
        Long idMapId = null;
        try {
            // создание нового журнала
            database.beginOperation(DocOperation.INSERT_DOC);

            // возможно, сохранение вложений к этому документу
            if (attachments != null && attachmentStore != null) {
                // Writes the list size and one journal entry per attachment, and fills
                // addedAttachments so a failure can roll them back.
                String attrA = saveAttachments(addedAttachments);
                doc.setAttribule("A", attrA);
                if (log != null) {
                    log.debug("Значение атрибута A нового документа: \"" + attrA + '"');
                }
            } else {
                // 0-ая длина списка с вложениями должна попасть в журнал
                database.writeListSize(0);
            }

            // вставка документа в локальную БД
            persistentId = documentStore.insert(doc);
            // запоминание внутреннего (нового) ID
            database.writeId(persistentId);

            // вставка записи в таблицу IdMap с новым идентификатором
            IdMapClass mapClass = new IdMapClass(externalId, persistentId);
            // The external to internal ID mapping is stored as its own record, and the value
            // returned here is its key.
            idMapId = documentStore.insert(mapClass);

            // запоминание внутреннего ID ключа IDMap
            localId = idMapId.longValue();
            database.writeId(localId);
            
            // The finally block still runs after this return, so the journal is closed on success
            // as well.
            return persistentId.longValue();
        } catch (Exception e) {
            // при любом сбое откат
            if (idMapId != null) {
                documentStore.delete(idMapId.longValue());
            }
            // Rollback runs in reverse order of insertion: the mapping first, then the document,
            // then the attachments.
            if (persistentId != null) {
                documentStore.delete(persistentId.longValue());
            }
            database.deleteAttachments(addedAttachments);
            throw e;
        } finally {
            // закрыть журнал выполнения
            database.closeJournal();
        }
    }

    long getLocalId() {
        return localId;
    }

    /**
     * Восстановление по журналу после прерванной вставки документа.
     */
    public void readIdMap(DataInputStream log) throws DocSyncException, IOException {
        // A log that ends inside the attachment list means the document itself was never inserted,
        // so only the attachments are removed.
        Long idMapId = null;
        // читаем список с идентификаторами вложений
        List addedAttachments = new ArrayList();
        try {
            int size = log.readInt();
            // корректное считывание списка вложений
            for (int i = 0; i < size; i++){
                addedAttachments.add(new Long(log.readLong()));
            }
            // если не возникало исключения, запоминаем ID вставленного документа
            idMapId = new Long(log.readLong());
        } catch (EOFException e) {
            // журнал оборван, откат вставки вложений
            database.deleteAttachments(addedAttachments);
        }
        // The value read after the attachment list is the document ID written by insertDocument,
        // which restoreIdMapping passes to documentStore.load.
        if (idMapId != null) {
            // документ был вставлен, проверка записи IdMap
            restoreIdMapping(log, idMapId.longValue());
        }
    }

    /**
     * If the log has no further ID, the mapping record is taken to be missing and is inserted
     * again.
     */
    private void restoreIdMapping(DataInputStream log, long idMapId)
            throws DocSyncException, IOException {
        try {
            // ID записи IdMap
            log.readLong();
        } catch (EOFException e) {
            // запись IdMap не попала в журнал, повторная вставка
            PersistentDocument doc = (PersistentDocument) documentStore.load(idMapId);
            String newExternalId = doc.getExternalID();
            IdMapClass clazz = new IdMapClass(newExternalId, new Long(idMapId));
            documentStore.insert(clazz);
        }
    }

    /**
     * Every attachment must supply EXT_ID, SIZE and NAME values; a SIZE that is not numeric throws
     * NumberFormatException.
     */
    private String saveAttachments(Collection saved) throws DocSyncException, SinkerException, IOException {
        int size = attachments.size();
        // размер списка с вложениями
        database.writeListSize(size);
        // новый формат А-атрибута
        ByteArrayOutputStream newA = new ByteArrayOutputStream();
        Iterator attachmentsBackup = attachments.iterator();
        while (attachmentsBackup.hasNext()) {
            DefaultContent backup = (DefaultContent) attachmentsBackup.next();
            InputStream is = null;
            try {
                // The internal ID is recorded in saved before its content is written, so a content
                // failure still rolls it back.
                String externalId = backup.getValue("EXT_ID");
                // сохранение в журнале вложения
                long newInternalId = database.insertAttachment(externalId);
                // запоминание ID для отката
                saved.add(new Long(newInternalId));
                // определение размера содержимого
                int length = Integer.parseInt(backup.getValue("SIZE"));
                // чтение вложения из источника
                is = attachmentStore.openStream(externalId);
                try {
                    // сохранение в БД
                    database.saveContent(newInternalId, is, length);
                } catch (AttachmentException ex) {
                    // установление имени вложения на случай ошибки
                    ex.setAttachmentName(backup.getValue("NAME"));
                    throw ex;
                }
                logMessage(" Вложение успешно загружено в локальную БД (внешний ID: " + externalId
                        + ", внутренний ID: " + newInternalId + ")");

                // для сериализации в А-атрибут
                backup.set("ID", String.valueOf(newInternalId));
                backup.remove("EXT_ID");
                backup.writeTo(newA);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        // возвращаем сериализованное представление списка с вложениями
        return newA.toString();
    }

    private void logMessage(String message) {
        ErrorHandler log = LogFactory.getInstance().getLogger();
        if (log != null) {
            log.info(message);
        }
    }
}
