/*
 * Processes a batch of server answers to document change requests and records the outcome in the
 * local store and in result records. processResponse walks each child element of the answer packet
 * and passes it to processAnswer, which looks up the request type by its id in nameRegistry.
 * Answers with code 0 go to applyDocOperation and all others to handleDocRequest. Successful
 * answers are handed to docEventHandler and counted in stats, which is recreated on each
 * processResponse call; rejected ones are undone through docActions or the store and reported
 * under a key built from the request id.
 */
package com.melrinia.util;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

/**
 * Обработка ответов сервера на запросы об изменении состояния документов
 */
public class ServerResponseProcessor {
    /** Код результата, при котором документ учитывается как неизмененный */
    private static final int DOC_BUSY_CODE = 3004;

    private SettingsSource idResolver;

    /** Отображение <Код запроса, Наименование запроса> */
    private com.melrinia.sinker.sync.ClientRequestCache nameRegistry;

    /** Интерфейс взаимодействия с БД клиента */
    private DatabaseConnection objectStore;

    /** Обработчик документов */
    private DocumentSignManager docActions;

    /** Интерфейс для обработки событий изменения состояния документов */
    private DocumentResponseHandler docEventHandler;

    /** Интерфейс обработки полученных событий */
    private ResultHandler responseWriter;

    /** Статистика событий изменения состояния документов */
    private ChangeStatistics stats;

    /**
     * docActions and docEventHandler are built only when a store is given; with a null store both
     * stay null, while idResolver, nameRegistry and responseWriter are kept as passed.
     */
    ServerResponseProcessor(com.melrinia.sinker.sync.ClientRequestCache nameRegistry, ResultHandler responseWriter,
            DatabaseConnection store, BigInteger crlUpdateId, SettingsSource idResolver) throws DocSyncException {
        this.idResolver = idResolver;
        this.nameRegistry = nameRegistry;
        this.responseWriter = responseWriter;
        this.objectStore = store;
        if (store != null) {
            this.docActions = new DocumentSignManager(store, nameRegistry);
            this.docEventHandler = new DocumentResponseHandler(store, crlUpdateId, nameRegistry, idResolver);
        }
    }

    /**
     * Разбор пакета сообщений об ответах сервера на запросы об изменении состояния документов
     */
    void processResponse(XmlElement xmlAnsw) throws DocSyncException {
        Handler.writeLog("[ServerResp] : processAnswDoc answers [XML] = " + xmlAnsw);

        // An info record under the key PSSP-Answ is written first, and the closing update at the
        // end of the method reuses the same key.
        responseWriter.onResult(com.melrinia.sinker.ActionRecord.createInfo("PSSP-Answ", Messages.getMessage("ProcessServerResp")));

        // Clears the wait-commit flag through a session manager on the same store before any
        // answer is applied.
        new com.melrinia.sinker.sync.SyncSessionManager(this.objectStore, null).updateWaitCommit(false);

        // Statistics start from a new object on every call, so the counters and the final report
        // cover only this packet.
        this.stats = new ChangeStatistics(this);

        // Переберем все ответы и загоним их в БД
        if (xmlAnsw != null) {
            // With a null packet this loop is skipped, yet the summary records below are still
            // written from the empty statistics.
            Enumeration xmlResp = xmlAnsw.elements();
            while (xmlResp.hasMoreElements()) {
                processAnswer((XmlElement)xmlResp.nextElement());
            }
        }
        // The summary text is built from the counter values, and the same statistics then give the
        // compact status and the log report.
        String users = Messages.getMessage("SyncStateInfo_2", this.stats.toStringArray());
        responseWriter.onResult(com.melrinia.sinker.ActionRecord.createUpdate("PSSP-Answ", "OK", this.stats.toCompactString(),
                users));

        Handler.writeLog(this.stats.toReport());
    } // processResponse

    /**
     * Разбор отдельного отчета о применении запроса на изменение состояния документа.
     * 
     * @param xmlObject - сообщение с ответом
     */
    private void processAnswer(XmlElement xmlObject) {
        // Идентификатор документа в обработанном запросе
        String reqId = xmlObject.getAttribute("id");

        // The request type comes from the registry by the answer's id attribute and decides every
        // later branch; a null type makes the later equals calls throw, which the catch below
        // reports.
        String reqName = this.nameRegistry.getType(reqId);
        Handler.writeLog("[ServerResp] : processAnswDoc name --> " + reqName);
        try {
            // Only the exact code value 0 counts as success; any other value, or a missing code
            // attribute, is treated as a rejection.
            if ("0".equals(xmlObject.getAttribute("code"))) {
                applyDocOperation(xmlObject, reqId, reqName);
            }
            else
                handleDocRequest(xmlObject, reqId, reqName);
        } catch (Exception e) {
            // Any exception from a single answer is caught here, so the remaining answers in the
            // packet are still processed; the error record names the external document id rather
            // than the request id.
            String extid = this.nameRegistry.getExtDocId(reqId);
            Handler.writeLog(
                    " Ошибка при обработке ответа на запрос действия над документом с идентификатором " + extid, e);
            responseWriter.onResult(com.melrinia.sinker.ActionRecord.createUpdate("WTF", "ERR", Messages.getMessage("Error"),
                    Messages.getMessage("DocAnswerProcessingError", new Object[] { extid }) + ": " + e.getMessage()));
        }
    } // processAnswer

    /**
     * Обработка изменений, полученных от сервера
     */
    private void applyDocOperation(XmlElement xmlObject, String reqId, String reqName)
            throws DocSyncException, com.melrinia.sinker.SinkerException, IOException {
        // Запрос успешно выполнен
        if (reqName.equals("delete_doc")) {
            // Deletions, additions and state changes each raise one counter, while readed,
            // save_rcpt, link and unlink answers are applied without counting.
            this.docEventHandler.deleteDocument(xmlObject);
            this.stats.deleted++;
        }

        else if (reqName.equals("readed"))
            this.docEventHandler.setReadStatus(xmlObject);

        else if (reqName.equals("insert_doc") || reqName.equals("import_doc")) {
            this.docEventHandler.addDocument(xmlObject);
            this.stats.added++;
        }

        else if (reqName.equals("update_doc")) {
            // A busy result still counts as an update: for example, a busy update_doc answer
            // raises both unchanged and updated by one.
            if (this.docEventHandler.updateDocument(xmlObject) == DOC_BUSY_CODE)
                this.stats.unchanged++;
            this.stats.updated++;
        }

        else if (reqName.equals("sign_doc")) {
            // Signing follows the same rule, so a busy result adds to unchanged and signed alike.
            if (this.docEventHandler.signDocument(xmlObject) == DOC_BUSY_CODE)
                this.stats.unchanged++;
            this.stats.signed++;
        }

        else if (reqName.equals("save_rcpt"))
            this.docEventHandler.resetReceiptChannel(xmlObject);

        else if (reqName.equals("change_doc_state")) {
            this.docEventHandler.changeDocState(xmlObject);
            this.stats.statusChanges++;
        }

        else if (reqName.equals("link")) {
            // A confirmed link triggers a status query through the event handler, and then the
            // registry's text for this request id is logged.
            this.docEventHandler.queryStatusById(xmlObject);
            Handler.writeLog(this.nameRegistry.toString(reqId));

        } else if (reqName.equals("unlink")) {
            // Unlink removes the document through the event handler; a type matching no branch
            // falls through to a SinkerException with code 4, which processAnswer turns into an
            // error record.
            this.docEventHandler.removeDocument(xmlObject);
        }

        else
            throw new com.melrinia.sinker.SinkerException(4, Messages.getMessage("ServerRespError"));
    } // applyDocOperation

    /**
     * Обработка запросов, не получивших одобрения сервера
     * 
     * @param xmlObject - сообщение с ответом
     * @param reqId - идентификатор документа в обработанном запросе
     * @param reqName - тип запроса
     */
    private void handleDocRequest(XmlElement xmlObject, String reqId, String reqName)
            throws DocSyncException, com.melrinia.sinker.SinkerException {
        // Сформируем описание отчета об ошибке, вызванной запросом
        String message = null;

        // Запрос транзакции не сохранен из-за наличия ошибок в сохранении входящих в нее запросов
        if ("true".equals(xmlObject.getAttribute("transaction"))) {
            // The transaction flag is checked before the request type, so a failed transaction is
            // reported this way whatever reqName holds.
            processTransaction(xmlObject);
            message = Messages.getMessage("SaveTransaction");
        }

        // Обработка действий со ссылками между документами
        else if (reqName.equals("link") || reqName.equals("unlink")) {
            // Link and unlink rejections take their message from processLinking and skip the
            // document lookup below.
            message = processLinking(xmlObject, reqName);
        }

        else { // Обработка действий с документом
            PersistentDocument doc = null;
            // The document is loaded only when the id's schema matches PersistentDocument;
            // otherwise doc stays null and the branches below receive null.
            long docId = this.idResolver.getInternalId(reqId);
            if (this.objectStore.extractSchemaId(Long.valueOf(docId)) == this.objectStore
                    .getSchemaId(PersistentDocument.class.getName()))
                doc = (PersistentDocument)this.objectStore.load(docId);
            if (reqName.equals("delete_doc")) {
                Handler.writeLog("Удаление док-та. Ошибка. " + xmlObject);
                // A rejected deletion is undone locally by docActions with the request id, the
                // loaded document and the internal id.
                this.docActions.cancelLocalDeletion(reqId, doc, docId);
            } else if (reqName.equals("readed")) {
                message = new DocumentDescriber(this).describe(doc, "ChangeDocumentReadState");
                Handler.writeLog("Изменение статуса прочитанности док-та. Ошибка. " + xmlObject);
            }

            else if (reqName.equals("insert_doc") || reqName.equals("import_doc"))
                Handler.writeLog("Вставка док-та. Ошибка. " + xmlObject);
            else if (reqName.equals("update_doc"))
                Handler.writeLog("Обновление док-та. Ошибка. " + xmlObject);
            else if (reqName.equals("sign_doc")) {
                Handler.writeLog("Подпись док-та. Ошибка. " + xmlObject);
                // A rejected signature goes to completeSigning with the same id, document and
                // docId.
                this.docActions.completeSigning(reqId, doc, docId);
            }

            else if (reqName.equals("change_doc_state"))
                message = changeDocumentState(xmlObject, doc, docId);
            else {
                // Unknown request types are logged with the whole answer and thrown as
                // SinkerException code 4, and the error record is then written by processAnswer's
                // catch.
                Handler.writeLog(Messages.getMessage("ServerRespError") + xmlObject);
                throw new com.melrinia.sinker.SinkerException(4, Messages.getMessage("ServerRespError"));
            }

            // Branches that set no message, such as delete, insert, update and sign, fall back to
            // a generic description of the document.
            if (message == null) {
                message = new DocumentDescriber(this).describe(doc, "DocumentOperation");
            }
        }
        // Выведем письмо об ошибке и основные параметры документов
        responseWriter.onResult(com.melrinia.sinker.ActionRecord.createInfo("REQU" + reqId, message));
        // Two records share the key REQU plus the request id: an info line with the message, then
        // an error update that appends the server's message attribute; for transactions that
        // attribute was already rewritten by processTransaction.
        String letterTxt = message + ": " + xmlObject.getAttribute("message");
        responseWriter.onResult(
                com.melrinia.sinker.ActionRecord.createUpdate("REQU" + reqId, "ERR", Messages.getMessage("Error"), letterTxt));
    } // handleDocRequest

    /**
     * Обработка действий с ошибочной транзакцией
     * 
     * @param xmlObject - сообщение с ответом
     */
    private void processTransaction(XmlElement xmlObject) throws DocSyncException, com.melrinia.sinker.SinkerException {
        StringBuilder log = new StringBuilder();

        // Переберем все запросы транзакции
        Enumeration xmlResp = findTransactionItems(xmlObject.getAttribute("transaction_id"));
        // Items come from the registry block stored under the transaction id; an unknown id yields
        // an empty enumeration, so only the separator and the rewritten message remain.
        while (xmlResp.hasMoreElements()) {
            XmlElement xmlQuery = (XmlElement)xmlResp.nextElement();
            // The action is taken from the name of the item's first child element, not from the
            // registry.
            String actionName = xmlQuery.getChildren().elementAt(0).getName();
            String reqId = xmlQuery.getAttribute("id");

            // Получим объект сохранения
            PersistentDocument doc = null;
            long docId = this.idResolver.getInternalId(reqId);
            // Items whose id does not resolve to the PersistentDocument schema are skipped without
            // any log entry.
            if (this.objectStore.extractSchemaId(Long.valueOf(docId)) != this.objectStore
                    .getSchemaId(PersistentDocument.class.getName()))
                continue;
            doc = (PersistentDocument)this.objectStore.load(docId);
            // Документ существует, продолжим выполнение

            DocumentDescriber docInfo = new DocumentDescriber(this);
            if (actionName.equals("delete_doc") || actionName.equals("insert_doc") || actionName.equals("import_doc")
                    || actionName.equals("update_doc")) {
                // Просто выведем информацию о документе после данного запроса
                log.append(docInfo.describe(doc, "DocumentOperation"));
            }

            else if (actionName.equals("sign_doc")) {
                // Signing is completed for each signed document except the channels_settings type
                // and types containing delivery, and every one of them is still described in the
                // log.
                if (!"doc/channels_settings".equals(doc.getType()) && doc.getType().indexOf("delivery") < 0)
                    this.docActions.completeSigning(reqId, doc, docId);
                log.append(docInfo.describe(doc, "DocumentOperation"));
            }

            else if (actionName.equals("change_doc_state"))
                log.append(docInfo.describe(doc, "ChangeDocumentState"));

            else {
                // An unknown action aborts the whole transaction report, because the exception
                // leaves before the message attribute is rewritten.
                Handler.writeLog(Messages.getMessage("ServerRespError") + xmlObject);
                throw new com.melrinia.sinker.SinkerException(4, Messages.getMessage("ServerRespError"));
            }
            // Each described item is followed by a paragraph tag, and one more closes the list.
            log.append("<p>");
        }

        // Изменим текст отчета
        log.append("<p>");
        String str = xmlObject.getAttribute("message");
        // The server text is kept but wrapped: the formatted ErrorTransaction message receives the
        // collected log and the original message as its two arguments.
        xmlObject.setAttribute("message", Messages.getMessage("ErrorTransaction", new Object[] { log, str }));

        Handler.writeLog("Сохранение документов в транзакции. Ошибка. " + xmlObject);
    }

    /**
     * Обработка ошибочных действий со ссылками между документами
     * 
     * @param xmlObject - сообщение
     * @param reqName - тип запроса
     */
    private String processLinking(XmlElement xmlObject, String reqName) throws DocSyncException {
        String reqId = xmlObject.getAttribute("id");

        long docId = this.idResolver.getInternalId(reqId);
        // The internal id names a DocLinks record; its linkedId points to the document whose
        // definition supplies the type label, with ? when desc is absent.
        DocLinks link = (DocLinks)this.objectStore.load(docId);
        PersistentDocument doc = (PersistentDocument)this.objectStore.load(link.linkedId);
        XmlElement def = Handler.getDocDefenition(doc.getType());
        String docType = def.getAttributeOrDefault("desc", "?");

        // Для ссылки - стереть ее из локального хранилища
        if (reqName.equals("link")) {
            Handler.writeLog("Прилинковка документов(" + docType + "). Ошибка. " + xmlObject);
            // A rejected link is erased locally, while a rejected unlink is restored by setting
            // xstatus back to 0 and saving the record.
            this.objectStore.delete(Long.valueOf(docId));
        }

        else if (reqName.equals("unlink")) {
            Handler.writeLog("Отлинковка документов(" + docType + "). Ошибка. " + xmlObject);
            // Восстановим ошибочное удаление
            link.xstatus = 0L;
            this.objectStore.update(Long.valueOf(docId), link);
        }
        // Удалим статусы репликации данного документа
        ObjectQuery rmq = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, Long.valueOf(docId));
        // In both cases every ReplicationStatus whose doc_id equals this internal id is deleted.
        this.objectStore.deleteByQuery(rmq);
        return Messages.getMessage("LinkingDocuments") + " \"" + docType + "\"";
    }

    /**
     * Обработка действий с ошибочным изменением статуса документа
     * 
     * @param xmlObject - сообщение с ответом
     * @param doc - обрабатываемый документ
     */
    private String changeDocumentState(XmlElement xmlObject, PersistentDocument doc, long docId)
            throws DocSyncException {
        // Signatures on the document are removed by internal id before the description is built
        // for the error report.
        this.docActions.removeDocumentSigns(docId);

        Handler.writeLog("Изменение статуса док-та. Ошибка. " + xmlObject);
        return new DocumentDescriber(this).describe(doc, "ChangeDocumentState");

    }

    /**
     * Найти запросы, относящиеся к транзакции с данным номером
     */
    private Enumeration findTransactionItems(String transaction) {
        XmlElement block = this.nameRegistry.getElement(transaction);
        // A missing block is replaced by an empty element, so callers iterate an empty element
        // instead of receiving null.
        if (block == null) {
            block = new XmlElement();
        }
        return block.elements();
    } // findTransactionItems
}
