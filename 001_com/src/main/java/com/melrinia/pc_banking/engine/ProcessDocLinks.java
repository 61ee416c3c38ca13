package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.LinkAction;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;

// Обработчик связывания документов и удаления связей между ними
class ProcessDocLinks implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Adds or removes a link between the notifier and listener documents and records a replication
     * status, "add" or "delete", for each change.
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        final IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
        String action = param.getProperty("ACTION");
        String listenerType = param.getProperty("LISTENER_TYPE");
        String listener = param.getProperty("LISTENER_ID");
        String notifierType = param.getProperty("NOTIFIER_TYPE");
        String notifier = param.getProperty("NOTIFIER_ID");

        Long listener_id;
        if (listener == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "LISTENER_ID"));
        else
            listener_id = new Long(listener);

        if (action == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "ACTION"));

        Long notifier_id = null;
        if (notifier == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "NOTIFIER_ID"));
        else
            notifier_id = new Long(notifier);

        if (notifierType == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "NOTIFIER_TYPE"));

        if (listenerType == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "LISTENER_TYPE"));

        DocLinks link = new DocLinks();
        link.linkedType = notifierType;
        link.linkedId = notifier_id;
        link.targetType = listenerType;
        link.targetId = listener_id;

        // An unknown ACTION fails in valueOf with IllegalArgumentException before the default
        // branch is ever reached.
        switch (LinkAction.valueOf(action.toUpperCase())) {
            case ADD:
                try {
                    // Looks for links of the notifier that carry status 9002; apart from cash
                    // requests, an existing one stops a second link with a descriptive error.
                    List<DocLinks> docLinks = clientDao.listDocLinks(notifier_id, null, null, Long.valueOf(9002L));
                    // A cash request that already has such a link skips the cleanup in the else
                    // branch and gets one more link.
                    if (!docLinks.isEmpty()) {
                        if (!"doc/cash_request".equals(notifierType)) {
                            DocLinks docLink = docLinks.get(0);
                            PersistentDocument linkedDoc = clientDao.loadDocumentById(docLink.linkedId);
                            PersistentDocument targetDoc = clientDao.loadDocumentById(docLink.targetId);
                            String num_doc_linked = linkedDoc.getStringValue("NUM_DOC");
                            String num_doc_target = targetDoc.getStringValue("NUM_DOC");
                            String ru_linked = ContentConverter.getDocDef(linkedDoc.getType()).getDescription();
                            String ru_target = ContentConverter.getDocDef(targetDoc.getType()).getDescription();

                            throw new SinkerException(4, Messages.get("DocumentLinkedToAnotherDocument", ru_linked, num_doc_linked,
                                    ru_target, num_doc_target));
                        }
                    } else {
                        // With no such link, any earlier link to this listener with status 9002 is
                        // removed with its replication status before the new one is inserted.
                        docLinks = clientDao.listDocLinks(notifier_id, listener_id, Long.valueOf(9002L), null);
                        if (!docLinks.isEmpty()) {
                            Long docLinkId = docLinks.get(0).oid;
                            clientDao.deleteOrm(docLinkId);
                            clientDao.deleteReplicationStatus(docLinkId);
                        }
                    }
                    Long linkId = clientDao.insertOrm(link);
                    // The replication status is keyed by the new link's oid, so insert order
                    // matters.
                    clientDao.insertOrm(new ReplicationStatus(linkId, "add"));
                } catch (CountersException e) {
                    Handler.writeLog("[ProcessDocLinks] : " + "связывание документов " + link.toString());
                    throw new SinkerException(4, Messages.get("CanNotLinkDocument"), e);
                } finally {
                    // Runs on success and failure alike, so a failed link is logged twice.
                    Handler.writeLog("[ProcessDocLinks] : " + "связывание документов " + link.toString());
                }
                break;
            case REMOVE:
                try {
                    List<DocLinks> docLinks = clientDao.listDocLinks(notifier_id, listener_id);

                    for (DocLinks docLink : docLinks) {
                        Long docLinkId = docLink.oid;
                        clientDao.deleteOrm(docLinkId);
                        // The link row was deleted before this lookup; the replication status is
                        // searched by the deleted link's id.
                        ReplicationStatus link_status = clientDao.loadReplicationStatus(docLinkId);
                        if (link_status != null){
                            clientDao.deleteOrm(link_status.oid);
                        } else {
                            //в случае если связь не успела выгрузиться поставим для нее статус delete
                            link.xstatus = 9002L;
                            Long linkId = clientDao.insertOrm(link);
                            clientDao.insertOrm(new ReplicationStatus(linkId, "delete"));
                        }

                    }

                } catch (CountersException e) {
                    Handler.writeLog("[ProcessDocLinks] : " + "удаление связи документа linkedId = " + notifier + " targetId = " + listener);
                    throw new SinkerException(4, Messages.get("CanNotDeleteLink"), e);
                } finally {
                    Handler.writeLog("[ProcessDocLinks] : " + "удаление связи документа linkedId = " + notifier + " targetId = " + listener);
                }
                break;
            default:
                throw new SinkerException(4, Messages.get("ActionNotFound"));
        }
        return new Response(request.uid, " ", "object");
    }
}
