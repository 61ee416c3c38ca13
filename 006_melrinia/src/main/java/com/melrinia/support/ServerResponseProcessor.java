/*
 * Applies the server's reply to a batch of requests to local document storage. processResponse
 * sends a start message, calls updateDocumentsWaitCommit(false), creates a fresh SyncState, and
 * then passes each child answer to processAnswerDoc. That method finds the operation name for each
 * answer's id through nameResolver. Code "0" goes to applySuccessfulOp, which calls the matching
 * DocumentResponseHandler method and updates the SyncState counters. Any other code goes to
 * applyFailedOp, which adjusts local state through DocumentUpdater or docStorage and sends an
 * error text. At the end an OK status with the SyncState summary is sent.
 */
package com.melrinia.support;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.MessageFactory;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.sync.IdConverter;
import com.melrinia.sinker.sync.SyncSessionManager;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

import static com.melrinia.sinker.Handler.writeLog;

/**
 * Обработчик ответа сервера на пакет запросов. Осуществляет
 * разбор ответа и изменение состояния документа.
 */
public class ServerResponseProcessor {
    /**
     * A result from handleUpdate or handleSigned that is also counted as a conflict.
     */
    private static final int UPDATED_CODE = 3004;

    private DocStorage docStorage;
    private ResponseSink responseSink;
    /**
     * Maps answer ids to operation names, descriptions and stored transaction nodes.
     */
    private IdConverter nameResolver;
    /**
     * Maps answer ids to storage ids through lookupId.
     */
    private IdCache idConverter;

    /**
     * Both handlers are created only when docStorage is non-null, and the apply methods use them
     * without checks.
     */
    private DocumentUpdater documentUpdater;
    private DocumentResponseHandler docOperationHandler;
    /**
     * Holds the counters for one processResponse call. It is replaced at the start of each call.
     */
    private SyncState syncState;

    /**
     * The IdConverter argument is stored as nameResolver and lookup as idConverter. The handlers
     * receive both.
     */
    ServerResponseProcessor(IdConverter idConverter, ResponseSink responseSink, DocStorage docStorage,
                            BigInteger subscrId, IdCache lookup) throws ProcessingException {
        this.idConverter = lookup;
        this.nameResolver = idConverter;
        this.responseSink = responseSink;
        this.docStorage = docStorage;
        if (docStorage != null) {
            documentUpdater = new DocumentUpdater(docStorage, idConverter);
            docOperationHandler = new DocumentResponseHandler(docStorage, subscrId, idConverter, lookup);
        }
    }

    /**
     * Обрабатывает ответы на пакет, полученный от сервера
     *
     * @param answ - XML ответ от сервера
     */
    void processResponse(XmlElement answ) throws ProcessingException {
        writeLog("[ServerResp] : processAnswDoc answers [XML] = " + answ);
        responseSink.send(MessageFactory.createMessage("PSSP-Answ",
                IconFactory.localize("ProcessServerResp")));
        // Runs once per batch, before any answer is applied.
        new SyncSessionManager(docStorage, null).updateDocumentsWaitCommit(false);
        // A new SyncState on each call keeps counts from an earlier batch out of this summary.
        syncState = new SyncState(this);
        // With a null answer no document is touched, but the final status and summary are still
        // sent.
        if (answ != null) {
            //обрабатываем каждый ответ в отдельности
            Enumeration docAnswerEnum = answ.getChildren();
            while (docAnswerEnum.hasMoreElements()) {
                XmlElement docAnswerNode = (XmlElement) docAnswerEnum.nextElement();
                processAnswerDoc(docAnswerNode);
            }
        }
        // Теперь нужно сообщить пользователю об успешном завершении синхронизации
        String syncInfo = IconFactory.localize("SyncStateInfo_2", syncState.getSyncInfo());
        // The status is always "OK" here, because a failed answer has already been reported on its
        // own.
        responseSink.send(MessageFactory.createStatusMessage("PSSP-Answ", "OK", syncState.getStatus(), syncInfo));
        writeLog(syncState.getSummary());
    }

    /**
     * Обрабатывает ответ на отправку одного документа
     */
    private void processAnswerDoc(XmlElement docAnswer) {
        String id = docAnswer.getAttribute("id");
        // The operation name comes from nameResolver, not from the answer. A null name makes the
        // equals calls in the apply methods throw, and that is caught below.
        String opCmd = nameResolver.getName(id);
        writeLog("[ServerResp] : processAnswDoc name --> " + opCmd);
        try {
            // Only the exact code "0" counts as success. Any other code, including no code at all,
            // takes the failure path.
            if ("0".equals(docAnswer.getAttribute("code")))
                applySuccessfulOp(docAnswer, id, opCmd);
            else
                applyFailedOp(docAnswer, id, opCmd);
        } catch (Exception ex) {
            // The catch covers any exception for one answer, so it is logged and reported while
            // the loop in processResponse goes on to the next answer.
            String msgId = nameResolver.getDescription(id);
            String errorText = " Ошибка при обработке ответа на запрос действия над документом с идентификатором "
                    + msgId;
            writeLog(errorText, ex);
            responseSink.send(MessageFactory.createStatusMessage("WTF", "ERR", IconFactory.localize("Error"),
                    IconFactory.localize("DocAnswerProcessingError", new Object[]{msgId}) + ": " + ex.getMessage()));
        }
    }

    /**
     * Применяет операцию с документом.
     */
    private void applySuccessfulOp(XmlElement docAnswer, String id, String opCmd)
            throws ProcessingException, SinkerException, IOException {
        if (opCmd.equals("delete_doc")) {
            docOperationHandler.handleDelete(docAnswer);
            syncState.deletedCount++;
        } else if (opCmd.equals("readed")) {
            docOperationHandler.handleReadStatusChange(docAnswer);
        } else if (opCmd.equals("insert_doc") || opCmd.equals("import_doc")) {
            docOperationHandler.handleInsert(docAnswer);
            syncState.insertCount++;
        } else if (opCmd.equals("update_doc")) {
            // For example, an update whose handler returns 3004 adds one to conflictCount and one
            // to updateCount.
            if (docOperationHandler.handleUpdate(docAnswer) == UPDATED_CODE) syncState.conflictCount++;
            syncState.updateCount++;
        } else if (opCmd.equals("sign_doc")) {
            if (docOperationHandler.handleSigned(docAnswer) == UPDATED_CODE) syncState.conflictCount++;
            syncState.signCount++;
        } else if (opCmd.equals("save_rcpt")) {
            docOperationHandler.clearReceiptChannel(docAnswer);
        } else if (opCmd.equals("change_doc_state")) {
            docOperationHandler.handleStateChange(docAnswer);
            syncState.stateChangeCount++;
        } else if (opCmd.equals("link")) {
            // Link and unlink successes, like readed and save_rcpt, change no counter.
            docOperationHandler.requeueDocument(docAnswer);
            writeLog(nameResolver.toString(id));
        } else if (opCmd.equals("unlink")) {
            docOperationHandler.removeDocument(docAnswer);
        } else {
            // An unknown operation name throws here, and processAnswerDoc turns that into an error
            // message.
            throw new SinkerException(4,
                    IconFactory.localize("ServerRespError"));
        }
    }

    /**
     * Применяет операцию в случае ошибки.
     */
    private void applyFailedOp(XmlElement docAnswer, String id, String opCmd) throws ProcessingException, SinkerException {
        // errText becomes the heading of both messages sent at the end.
        String errText = null;
        // The transaction flag is checked before the operation name, so a transactional answer
        // never reaches the per-operation branches.
        if ("true".equals(docAnswer.getAttribute("transaction"))) {
            processTransaction(docAnswer);
            errText = IconFactory.localize("SaveTransaction");
        } else if (opCmd.equals("link") || opCmd.equals("unlink"))
            errText = processLink(docAnswer, opCmd);
        else {
            PersistentDocument doc = null;
            String entityName = PersistentDocument.class.getName();
            long docId = idConverter.lookupId(id);
            // doc is loaded only when the stored entity type is PersistentDocument. Otherwise it
            // stays null and is passed as null to the updater and the describer.
            if (docStorage.getTypeId(docId) == docStorage.getTypeId(entityName))
                doc = (PersistentDocument) docStorage.load(docId);
            if (opCmd.equals("delete_doc")) {
                writeLog("Удаление док-та. Ошибка. " + docAnswer);
                documentUpdater.deleteDocument(id, doc, docId);
            } else if (opCmd.equals("readed")) {
                DocumentDescriber describer = new DocumentDescriber(this);
                errText = describer.describe(doc, "ChangeDocumentReadState");
                writeLog("Изменение статуса прочитанности док-та. Ошибка. " + docAnswer);
            } else if (opCmd.equals("insert_doc") || opCmd.equals("import_doc")) {
                writeLog("Вставка док-та. Ошибка. " + docAnswer);
            } else if (opCmd.equals("update_doc")) {
                writeLog("Обновление док-та. Ошибка. " + docAnswer);
            } else if (opCmd.equals("sign_doc")) {
                writeLog("Подпись док-та. Ошибка. " + docAnswer);
                // A failed sign is passed to signDocument, while failed inserts and updates are
                // only logged.
                documentUpdater.signDocument(id, doc, docId);
            } else if (opCmd.equals("change_doc_state")) {
                errText = changeDocState(docAnswer, doc, docId);
            } else {
                writeLog(IconFactory.localize("ServerRespError") + docAnswer);
                throw new SinkerException(4,
                        IconFactory.localize("ServerRespError"));
            }
            // Delete, insert, update and sign failures set no text, so they get the generic
            // DocumentOperation description.
            if (errText == null) {
                DocumentDescriber describer = new DocumentDescriber(this);
                errText = describer.describe(doc, "DocumentOperation");
            }
        }
        // Sends two messages keyed "REQU" plus the id: the text alone, then an ERR status with the
        // answer's message attribute added. For a transaction, processTransaction has already
        // rewritten that attribute.
        responseSink.send(MessageFactory.createMessage("REQU" + id, errText));
        responseSink.send(MessageFactory.createStatusMessage("REQU" + id, "ERR", IconFactory.localize("Error"),
                errText + ": " + docAnswer.getAttribute("message")));
    }

    /**
     * Ответ от сервера, пришедший в результате транзакции.
     */
    private void processTransaction(XmlElement docAnswer) throws ProcessingException, SinkerException {
        // Collects one description per document item, each followed by "<p>". For two items the
        // result is "A<p>B<p><p>" once the final "<p>" is added.
        StringBuilder errText = new StringBuilder();

        String trId = docAnswer.getAttribute("transaction_id");
        // Items come from the transaction node stored under transaction_id. An unknown id gives no
        // items.
        Enumeration transactionsEnum = getTransactionItems(trId);
        while (transactionsEnum.hasMoreElements()) {
            XmlElement trNode = (XmlElement) transactionsEnum.nextElement();
            // The operation of each item is the text of its first child node.
            XmlElement opNode = (XmlElement) trNode.getChildNodes().elementAt(0);
            String opCmd = opNode.getText();

            String id = trNode.getAttribute("id");
            String entityName = PersistentDocument.class.getName();
            long docId = idConverter.lookupId(id);
            // Items that are not PersistentDocument entities are skipped and add nothing to the
            // text.
            if (docStorage.getTypeId(docId) != docStorage.getTypeId(entityName))
                continue;
            PersistentDocument doc = (PersistentDocument) docStorage.load(docId);
            DocumentDescriber describer = new DocumentDescriber(this);
            if (opCmd.equals("delete_doc") ||
                    opCmd.equals("insert_doc") || opCmd.equals("import_doc") || opCmd.equals("update_doc")) {
                errText.append(describer.describe(doc, "DocumentOperation"));
            } else if (opCmd.equals("sign_doc")) {
                // Signing is applied except to type doc/channels_settings or any type containing
                // "delivery". The description is appended either way.
                if (!"doc/channels_settings".equals(doc.getType())
                        && doc.getType().indexOf("delivery") < 0)
                    documentUpdater.signDocument(id, doc, docId);
                errText.append(describer.describe(doc, "DocumentOperation"));
            } else if (opCmd.equals("change_doc_state")) {
                errText.append(describer.describe(doc, "ChangeDocumentState"));
            } else {
                writeLog(IconFactory.localize("ServerRespError") + docAnswer);
                // An unknown operation throws before the message attribute is rewritten, so the
                // remaining items are not processed.
                throw new SinkerException(4,
                        IconFactory.localize("ServerRespError"));
            }
            errText.append("<p>");
        }
        errText.append("<p>");
        String tmp = docAnswer.getAttribute("message");
        // Replaces the answer's message with a localized transaction error built from the
        // collected text and the original message.
        docAnswer.setAttribute("message", IconFactory.localize("ErrorTransaction", new Object[] {errText, tmp}));
        writeLog("Сохранение документов в транзакции. Ошибка. " + docAnswer);
    }

    /**
     * Применяется для обработки ошибок привязки документов.
     */
    private String processLink(XmlElement docAnswer, String opCmd) throws ProcessingException {
        String id = docAnswer.getAttribute("id");
        // The answer id gives a DocLinks record, and its linkedId names the document used for the
        // description.
        long linkId = idConverter.lookupId(id);
        DocLinks links = (DocLinks) docStorage.load(linkId);
        long docId = links.linkedId;
        PersistentDocument doc = (PersistentDocument) docStorage.load(docId);
        // Uses the desc attribute of the document type's definition, or "?" when it is missing.
        String name = Handler.getDocDefenition(doc.getType()).getAttribute("desc", "?");
        if (opCmd.equals("link")) {
            writeLog("Прилинковка документов(" + name + "). Ошибка. " + docAnswer);
            // A failed link marks the link record as linked. A failed unlink sets xstatus to 0 and
            // saves the record.
            docStorage.markLinked(linkId);
        } else if (opCmd.equals("unlink")) {
            writeLog("Отлинковка документов(" + name + "). Ошибка. " + docAnswer);
            links.xstatus = 0;
            docStorage.saveLinks(linkId, links);
        }
        // Queries ReplicationStatus records whose doc_id equals linkId.
        DocQuery subLinks = new DocQuery(ReplicationStatus.class, "doc_id=={0}").setParam(0, linkId);
        docStorage.executeQuery(subLinks);
        return IconFactory.localize("LinkingDocuments") + " \"" + name + "\"";
    }

    /**
     * Устанавливает в случае ошибки надлежащее состояние документу
     */
    private String changeDocState(XmlElement docAnswer, PersistentDocument doc, long docId) throws ProcessingException {
        // Resets the stored state by docId. doc may be null if its type did not match.
        documentUpdater.resetDocState(docId);
        writeLog("Изменение статуса док-та. Ошибка. " + docAnswer);
        DocumentDescriber describer = new DocumentDescriber(this);
        return describer.describe(doc, "ChangeDocumentState");
    }

    private Enumeration getTransactionItems(String trId) {
        XmlElement node = nameResolver.findTransaction(trId);
        // A missing transaction node is replaced by an empty new element, so the caller iterates
        // over its children instead of handling null.
        if (node == null) node = new XmlElement();
        return node.getChildren();
    }
}
