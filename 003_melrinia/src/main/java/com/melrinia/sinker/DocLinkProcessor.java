/*
 * Links or unlinks two documents in the client database, using the ACTION, NOTIFIER_TYPE/ID and
 * LISTENER_TYPE/ID request parameters. The notifier becomes the linked side of a DocLinks record
 * and the listener becomes the target. "add" refuses a notifier that already has a link whose
 * status is not 9002. It then clears any 9002 record for the same pair and inserts the link with
 * an "add" ReplicationStatus. "remove" deletes every link of the pair and its replication entry.
 * If a link has no replication entry, a 9002-status copy and a "delete" replication record are
 * inserted instead. Failures surface as SinkerException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.document.DocumentData;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import java.util.Properties;

/**
 * Обработчик связи и открепления связи документов
 * Обработка осущестляется выполнением закрепления или открепления состоятельство параметра ACTION =  add или remove
 */
class DocLinkProcessor implements DataLoader {

    /* Идентификатор действия, при котором нужно добавить связь между документами */
    private static final int ACTION_ADD = 0;
    /* Идентификатор действия, при котором нужно убрать связь между документами */
    private static final int ACTION_REMOVE = 1;

    /**
     * Returns true; the class holds only static constants, so no state carries over between
     * requests.
     */
    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        Properties params = request.params;
        // The client database connection is carried inside the params under "$client_db", not
        // passed separately.
        DatabaseConnection clientDatabase = (DatabaseConnection) params.get("$client_db");
        String action = params.getProperty("ACTION");
        String listenerType = params.getProperty("LISTENER_TYPE");
        String listenerId = params.getProperty("LISTENER_ID");
        String notifierType = params.getProperty("NOTIFIER_TYPE");
        String notifierId = params.getProperty("NOTIFIER_ID");

        // The checks run in this order, so when several parameters are missing the error names
        // LISTENER_ID first.
        if (listenerId == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "LISTENER_ID"));
        }
        if (action == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "ACTION"));
        }
        if (notifierId == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "NOTIFIER_ID"));
        }
        if (notifierType == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "NOTIFIER_TYPE"));
        }
        if (listenerType == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "LISTENER_TYPE"));
        }

        DocLinks docLinks = new DocLinks();
        /** Устанавливаем id и тип связанной сущности */
        docLinks.linkedType = notifierType;
        // Non-numeric ids throw NumberFormatException here, before any database work is done.
        docLinks.linkedId = Long.valueOf(notifierId);
        /** Устанавливаем id и тип целевой сущности */
        docLinks.targetType = listenerType;
        docLinks.targetId = Long.parseLong(listenerId);

        /**
         * Проверяем, какое действие нужно выполнить с документом
         * Возможны два действия:
         * 1) Добавить связь между документом (добавление)
         * 2) Удалить связь между документом (удаление)
         */
        switch (parseAction(action)) {
            /** Обработка закрепления документов */
            case ACTION_ADD:
                //Перед созданием закрепления связи проверяем нет ли свяи данного документа с другим документом
                try {
                    /** 
                     * Проверка что уже нужно закрепляемому документу нет уже закрепленных за ним документов
                     */
                    ObjectQuery query = new ObjectQuery(DocLinks.class, "linkedId=={0} && xstatus!={1}");
                    // Any link whose linked side is this notifier counts, whatever its target,
                    // unless its status is 9002; this path therefore gives a notifier one live
                    // link.
                    query.setParameter(0, new Long(notifierId));
                    query.setParameter(1, new Long(9002L));
                    SortableObjectSet res = clientDatabase.query(query);
                    if (res.size() != 0) {
                        // Only the first match is reported, naming both documents by their type
                        // description ("?" when absent) and NUM_DOC.
                        DocLinks existingLink = (DocLinks) (res.getObject(0));
                        PersistentDocument docX = (PersistentDocument) clientDatabase.load(new Long(existingLink.linkedId));
                        PersistentDocument docY = (PersistentDocument) clientDatabase.load(new Long(existingLink.targetId));
                        DocumentData contentX = docX.getDocumentContent();
                        DocumentData contentY = docY.getDocumentContent();
                        String numX = contentX.getStringField("NUM_DOC");
                        String numY = contentY.getStringField("NUM_DOC");
                        String docName1 = Handler.getDocDefenition(docX.getType()).getStringOrDefault("desc", "?");
                        String docName2 = Handler.getDocDefenition(docY.getType()).getStringOrDefault("desc", "?");
                        throw new SinkerException(4, Messages.getMessage("DocumentLinkedToAnotherDocument",
                                new Object[]{docName1, numX, docName2, numY}));
                    }

                    /** 
                     * Проверка уже существует такой тпая документа и docX.id и docY.id, 
                     * но помеченный как 9002 статус, тогда нужно удалить из репликации с 9002 статусом для этих объектов
                     */
                    query = new ObjectQuery(DocLinks.class, "linkedId=={0} && targetId=={1} && xstatus=={2}");
                    // A 9002 record left by an earlier removal of this exact pair is deleted with
                    // its replication entry before the new link is inserted.
                    query.setParameter(0, new Long(notifierId));
                    query.setParameter(1, new Long(listenerId));
                    query.setParameter(2, new Long(9002L));
                    res = clientDatabase.query(query);
                    if (res.size() != 0) {
                        Long oid = res.getKey(0);
                        clientDatabase.delete(oid);
                        ObjectQuery status = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                        status.setParameter(0, oid);
                        SortableObjectSet statusRes = clientDatabase.query(status);
                        if (statusRes.size() != 0) {
                            // Only the first replication entry found for that object id is
                            // deleted.
                            clientDatabase.delete(statusRes.getKey(0));
                        }
                    }

                    /** Создание нового закрепления связи */
                    Long oid = clientDatabase.insert(docLinks);

                    /** Добавление записи в репликацию для созданного объекта привязки */
                    ReplicationStatus rec = new ReplicationStatus(oid, "add");
                    // The link must be inserted first, because the replication record is keyed by
                    // the object id that insert returns.
                    clientDatabase.insert(rec);
                } catch (DocSyncException ex) {
                    // On a database failure the link is logged here and again in finally, then
                    // wrapped as CanNotLinkDocument.
                    Handler.writeLog("[ProcessDocLinks] : связывание документов " + docLinks.toString());
                    throw new SinkerException(4, Messages.getMessage("CanNotLinkDocument"), ex);
                } finally {
                    // Runs on success and failure alike, so every add attempt is logged.
                    Handler.writeLog("[ProcessDocLinks] : связывание документов " + docLinks.toString());
                }
                break;
                /** Обработка удаления связи */
            case ACTION_REMOVE:
                try {
                    // Matches all links of the pair regardless of status, so existing 9002 records
                    // are deleted too.
                    ObjectQuery query = new ObjectQuery(DocLinks.class, "linkedId=={0} && targetId=={1}");
                    query.setParameter(0, new Long(notifierId));
                    query.setParameter(1, new Long(listenerId));
                    SortableObjectSet res = clientDatabase.query(query);
                    for (int i = 0; i < res.size(); i++) {
                        Long oid = res.getKey(i);
                        clientDatabase.delete(oid);
                        ObjectQuery status = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                        status.setParameter(0, oid);
                        SortableObjectSet statusRes = clientDatabase.query(status);
                        // If the link has a replication entry, deleting both is enough. Otherwise
                        // a 9002-status copy of the pair and a "delete" replication record are
                        // inserted.
                        if (statusRes.size() != 0) {
                            clientDatabase.delete(statusRes.getKey(0));
                        } else {
                            docLinks.xstatus = 9002L;
                            Long insertedId = clientDatabase.insert(docLinks);
                            ReplicationStatus repl = new ReplicationStatus(insertedId, "delete");
                            insertedId = clientDatabase.insert(repl);
                        }
                    }
                } catch (DocSyncException ex) {
                    Handler.writeLog("[ProcessDocLinks] : удаление связи документа linkedId = " + notifierId + " targetId = " + listenerId);
                    throw new SinkerException(4, Messages.getMessage("CanNotDeleteLink"), ex);
                } finally {
                    Handler.writeLog("[ProcessDocLinks] : удаление связи документа linkedId = " + notifierId + " targetId = " + listenerId);
                }
                break;
            // parseAction returns -1 for any value other than "add" or "remove", which lands here.
            default:
                throw new SinkerException(4, Messages.getMessage("ActionNotFound"));
        }
        // Both actions reply with a single-space body of kind "object".
        return new ServiceResponse(request.uid, " ", "object");
    }

    /**
     * The comparison is case-sensitive, so "Add" yields -1 and ends in ActionNotFound.
     */
    private int parseAction(String action) {
        if ("add".equals(action)) {
            return ACTION_ADD;
        } else if ("remove".equals(action)) {
            return ACTION_REMOVE;
        } else {
            return -1;
        }
    }
}
