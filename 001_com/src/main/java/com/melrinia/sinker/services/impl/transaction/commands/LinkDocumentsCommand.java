/*
 * Adds or removes a link between two documents: the notifier becomes linkedType/linkedId and the
 * listener becomes targetType/targetId of a DocLinks record. All five parameters are required
 * strings; the ids must parse as Long, and the action must name a LinkAction constant after
 * upper-casing. Each new link row is paired with a ReplicationStatus row marked "add" or "delete".
 * The response carries no results.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.LinkAction;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;
import com.melrinia.sinker.util.Messages;

import java.util.List;

/**
 * Команда для выполнения привязки/отвязки документов друг к другу.
 */
public class LinkDocumentsCommand implements ICommand {

    private final IJeevesDao clientDao;

    public LinkDocumentsCommand(final IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(final CommandRequest request, final List<CommandResponse> responses) throws Exception {
        final String linkAction = request.getRequiredValue("action", String.class, responses);
        final String listenerType = request.getRequiredValue("listenerType", String.class, responses);
        final String listenerId = request.getRequiredValue("listenerId", String.class, responses);
        final String notifierType = request.getRequiredValue("notifierType", String.class, responses);
        final String notifierId = request.getRequiredValue("notifierId", String.class, responses);
        // Long.valueOf throws NumberFormatException for a non-numeric id before any database work
        // starts.
        final Long listenerOid = Long.valueOf(listenerId);
        final Long notifierOid = Long.valueOf(notifierId);
        final DocLinks docLink = new DocLinks();
        docLink.linkedType = notifierType;
        docLink.linkedId = notifierOid;
        docLink.targetType = listenerType;
        docLink.targetId = listenerOid;
        // valueOf throws IllegalArgumentException for an unknown action such as "move", so only
        // known constants other than ADD and REMOVE reach the default branch.
        switch (LinkAction.valueOf(linkAction.toUpperCase())) {
            case ADD:
                try {
                    // Проверяем, что документ ещё не связан с другим документом
                    final List<?> links = clientDao.listDocLinks(notifierOid, null, null, 9002L);
                    // An existing link blocks a new one. The two documents of the first such link
                    // are loaded, and their type descriptions and NUM_DOC values fill the error
                    // message.
                    if (!links.isEmpty()) {
                        // A notifier of type "doc/cash_request" skips this check, so it can gain
                        // further links while its older links stay in place.
                        if (!"doc/cash_request".equals(notifierType)) { // Исключение для заявки на выдачу наличных
                            final DocLinks existingLink = (DocLinks) links.get(0);
                            final PersistentDocument link = clientDao.loadDocumentById(existingLink.linkedId);
                            final PersistentDocument target = clientDao.loadDocumentById(existingLink.targetId);
                            final String linkNumDoc = link.getStringValue("NUM_DOC");
                            final String targetNumDoc = target.getStringValue("NUM_DOC");
                            final String linkTitle = ContentConverter.getDocDef(link.getType()).getDescription();
                            final String targetTitle = ContentConverter.getDocDef(target.getType()).getDescription();
                            throw new SinkerException(4, Messages.get(
                                    "DocumentLinkedToAnotherDocument",
                                    new Object[]{linkTitle, linkNumDoc, targetTitle, targetNumDoc}));
                        }
                    } else {
                        // Проверяем, есть удалённая связь с текущим linkedId
                        final List<DocLinks> deletedLinks = clientDao.listDocLinks(notifierOid, listenerOid, 9002L, null);
                        // Only the first row returned by this 9002-filtered lookup is removed,
                        // together with its replication status, before the new link is inserted.
                        if (!deletedLinks.isEmpty()) {
                            // Нужно удалить удалённую связь
                            final Long oid = deletedLinks.get(0).oid;
                            clientDao.deleteOrm(oid);
                            clientDao.deleteReplicationStatus(oid);
                        }
                    }
                    // insertOrm returns the new row's oid, and that oid keys the replication
                    // status row inserted next.
                    final Long linkOid = clientDao.insertOrm(docLink);
                    clientDao.insertOrm(new ReplicationStatus(linkOid, "add"));
                } catch (CountersException e) {
                    Handler.writeLog("[LinkDocumentsCommand] : связывание документов " + docLink.toString());
                    throw new SinkerException(4, Messages.get("CanNotLinkDocument"), e);
                } finally {
                    // The finally block logs the link on every outcome, success included.
                    Handler.writeLog("[LinkDocumentsCommand] : связывание документов " + docLink.toString());
                }
                break;
            case REMOVE:
                try {
                    // The two-argument lookup lists links between exactly this notifier and this
                    // listener; when there are none, REMOVE does nothing and still succeeds.
                    for(final DocLinks link : clientDao.listDocLinks(notifierOid, listenerOid)) {
                        // Удаляем связь
                        final Long oid = link.oid;
                        clientDao.deleteOrm(oid);
                        // Если статуса репликации нет, на репликацию отправляется удаление связи
                        final ReplicationStatus replicationStatus = clientDao.loadReplicationStatus(oid);
                        // When a status row exists, the link row and that status row are both
                        // deleted and nothing is queued for replication.
                        if(replicationStatus != null){
                            clientDao.deleteOrm(replicationStatus.oid);
                        } else {
                            // Otherwise a copy of the link with status 9002 is inserted and queued
                            // as a "delete"; docLink is reused, so the same values are inserted on
                            // every iteration.
                            docLink.xstatus = 9002L;
                            final Long linkOid = clientDao.insertOrm(docLink);
                            clientDao.insertOrm(new ReplicationStatus(linkOid, "delete"));
                        }
                    }
                } catch (CountersException e) {
                    Handler.writeLog("[LinkDocumentsCommand] : удаление связи документа linkedId = "
                            + notifierId + " targetId = " + listenerId);
                    throw new SinkerException(4, Messages.get("CanNotDeleteLink"), e);
                } finally {
                    Handler.writeLog("[LinkDocumentsCommand] : удаление связи документа linkedId = "
                            + notifierId + " targetId = " + listenerId);
                }
                break;
            default:
                throw new SinkerException(4, Messages.get("ActionNotFound"));
        }
        // Neither branch stores results, so a later reference to any property of this command
        // resolves to null.
        return new CommandResponse(request);
    }
}
