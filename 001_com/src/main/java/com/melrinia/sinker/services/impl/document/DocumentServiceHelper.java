package com.melrinia.sinker.services.impl.document;

import serial.CountersException;

import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.pc_banking.engine.AllFileDownload;
import com.melrinia.pc_banking.engine.DocumentCreator;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.pc_banking.engine.DocumentRecipientsLoader;
import com.melrinia.pc_banking.engine.DocumentRecipientsSaver;
import com.melrinia.pc_banking.engine.DocumentSaver;
import com.melrinia.pc_banking.engine.DocumentSigner;
import com.melrinia.pc_banking.engine.HistoryLoader;
import com.melrinia.pc_banking.engine.SaveDocumentComment;
import com.melrinia.pc_banking.engine.SetDocumentReaded;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.StateChanger;
import com.melrinia.pc_banking.engine.StateMonitor;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.document.model.ChangeStatusRequest;
import com.melrinia.sinker.services.impl.document.model.DocumentHistoryResponse;
import com.melrinia.sinker.services.impl.document.model.GetAttachResponse;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.SignDocumentRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs document operations for one document type through the DAO given at construction.
 */
class DocumentServiceHelper {
    private final String docType;
    private final IJeevesDao clientDao;

    /**
     * Конструктор.
     *
     * @param clientDao currently connected.
     * @param type type of doc.
     */
    DocumentServiceHelper(IJeevesDao clientDao, String type) {
        this.clientDao = clientDao;
        // Every operation here works with the prefixed form, e.g. type "payment" becomes
        // "doc/payment".
        this.docType = "doc/" + type;
    }

    DocumentResponse getDocumentResponse(IJeevesDao clientDao, String documentNumber) throws Exception {
        // Passes both the caller's DAO and the one held here, with the prefixed type.
        return new DocumentLoader().prepareDocumentResponse(clientDao, this.clientDao, docType, documentNumber);
    }

    /**
     * Загрузка вложения.
     *
     * @param attachId идентификатор вложения.
     * @return данные вложения.
     * @throws Exception ошибка.
     */
    GetAttachResponse getAttach(Long attachId) throws Exception {
        TypedContent attach = DocumentHandler.loadAttach(clientDao, attachId);
        String docType = attach.get("DOC_TYPE");
        // Strips the four-character "doc/" prefix, e.g. "doc/payment" gives "payment"; a DOC_TYPE
        // shorter than four characters throws here.
        return new GetAttachResponse(docType.substring(4), ContentConverter.convertTypedContentToMap(attach));
    }

    /**
     * Удаление вложения.
     *
     * @param docId идентификатор документа.
     * @param attachId идентификатор вложения.
     * @throws Exception ошибка.
     */
    void deleteAttach(Long docId, Long attachId) throws Exception {
        DocumentHandler.deleteAttach(clientDao, docId, attachId);
    }

    /**
     * Удаление списка вложений.
     *
     * @param docId идентификатор документа, частью которого являются удаляемые вложения.
     * @param attachments список идентификаторов вложений.
     * @throws Exception ошибка.
     */
    void deleteAttachments(Long docId, List<Long> attachments) throws Exception {
        // Deletes one by one with no rollback: if one fails, the ones before it stay deleted and
        // the rest are not tried.
        for (Long deletedFileId : attachments)
            DocumentHandler.deleteAttach(clientDao, docId, deletedFileId);
    }

    /**
     * Получаем получателей документа.
     *
     * @param docId id of document.
     * @return List of ids of recipients.
     * @throws SinkerException exception
     */
    List<Long> getRecipients(long docId) throws SinkerException {
        DocumentRecipientsLoader loader = new DocumentRecipientsLoader();
        String recipients = loader.getRecipient(docId, clientDao);
        List<Long> recipientIds = new ArrayList<>();

        // No stored recipients gives an empty list, never null.
        if (recipients == null) {
            return recipientIds;
        }

        // Recipients are stored as ids joined by ";", e.g. "12;;7;" gives [12, 7]; empty parts are
        // skipped, and a non-numeric part throws NumberFormatException.
        for (String person : recipients.split(";")) {
            if (!person.isEmpty()) {
                recipientIds.add(Long.valueOf(person));
            }
        }

        return recipientIds;
    }

    /**
     * Создание документа.
     *
     * @param bic   БИК.
     * @param acc   Лицевой счет.
     * @return      Результат.
     * @throws SinkerException ошибка.
     */
    Map<String, String> createDocument(String bic, String acc) throws SinkerException {
        RequestParam params = new RequestParam();
        params.put("bic", bic);
        params.put("acc", acc);

        return new DocumentCreator().createCorrectTemplate(docType, clientDao, params);
    }

    /**
     * Пометка документа прочитанным.
     *
     * @param docId     идентификатор документа.
     * @param accessBoth     режим чтения документа.
     */
    void setDocRead(long docId, boolean accessBoth) throws Exception {
        new SetDocumentReaded().setRead(String.valueOf(docId), clientDao, accessBoth);
    }

    /**
     * Сохранение документа.
     *
     * @param document документ.
     * @return docId   идентификатор документа.
     * @throws Exception ошибка.
     */
    long saveDocument(SaveDocumentRequest document) throws Exception {
        DocumentSaver saver = new DocumentSaver();
        return saver.saveDocument(document, docType, clientDao);
    }

    /**
     * Удаление документа.
     *
     * @param docId идентификатор документа.
     * @throws Exception ошибка.
     */
    void deleteDocument(Long docId) throws Exception {
        DocumentHandler.deleteDocument(clientDao, docId);
    }

    /**
     * Удаление комментария.
     *
     * @param commentId идентификатор комментария.
     * @throws Exception ошибка.
     */
    void deleteComment(Long commentId) throws Exception {
        new DocumentCommentProcessor(clientDao, "DelDocumentComment", "CanNotDeleteComment", ActionType.DELETE_COMMENT)
                .processComment(commentId);
    }

    /**
     * Подписание документа.
     *
     * @param docId идентификатор документа.
     * @param signDocumentRequest модель запроса подписания.
     * @return статус документа.
     */
    Status signDocument(Long docId, SignDocumentRequest signDocumentRequest) throws SinkerException {
        DocumentSigner signer = new DocumentSigner();

        // The signature arrives as a hex string and is turned into bytes here; the map of extra
        // values is always empty.
        return signer.signDocument(clientDao, docId, docType, new HashMap<>(),
                signDocumentRequest.getTimestamp(), Utils.hexToBytes(signDocumentRequest.getSign()),
                signDocumentRequest.getKeyId());
    }

    /**
     * Смена статуса документа.
     *
     * @param docId идентификатор документа.
     * @param changeStatusRequest  модель запроса смены статуса.
     * @throws SinkerException ошибка.
     */
    void changeDocStatus(long docId, ChangeStatusRequest changeStatusRequest) throws CountersException, SinkerException {
        // The document is loaded again by id so the state change works on its stored current
        // state.
        new StateChanger().processDocumentStateChange(clientDao, docId, clientDao.loadDocumentById(docId),
                changeStatusRequest.getStatus(), changeStatusRequest.getMotive());
    }

    /**
     * Добавление комментария к документу.
     *
     * @param docId идентификатор документа.
     * @param text комментария.
     */
    void saveComment(Long docId, String text) throws CountersException, SinkerException {
        new SaveDocumentComment().processComment(clientDao, docId, text);
    }

    /**
     * Получение истории документа.
     *
     * @param docId идентификатор документа.
     * @param limit лимит записей истории.
     */
    List<DocumentHistoryResponse> getHistory(long docId, int limit) throws SinkerException {
        // History is read from attribute "H" of the document; without that attribute an empty list
        // is returned.
        String historyString = clientDao.findDocument(String.valueOf(docId)).getAttribule("H");
        List<DocumentHistoryResponse> resultHistory = new ArrayList<>();

        if (historyString != null) {
            HistoryLoader loader = new HistoryLoader();
            List<InfHistoryRecord> history = loader.maskHistory(historyString);
            int from = 0;
            int historySize =  history.size();
            // Keeps only the newest records: with 10 records and limit 3, indexes 7 to 9 are
            // returned. A limit of zero or less, or one not below the size, returns all of them.
            if (limit > 0 && limit < historySize) {
                from = historySize - limit;
            }

            for (int i = from; i < historySize; i++) {
                InfHistoryRecord historyRecord = history.get(i);
                // The index passed is the record's position in the full history, not in the
                // trimmed result.
                resultHistory.add(new DocumentHistoryResponse(historyRecord, i));
            }
        }

        return resultHistory;
    }

    /**
     * Сохранение получателей документа.
     *
     * @param docId идентификатор документа.
     * @param docRecipients  ответственные за документ.
     * @throws SinkerException ошибка.
     */
    void saveDocRecipient(long docId, List<String> docRecipients) throws SinkerException {
        new DocumentRecipientsSaver().saveRecipients(docId, docRecipients, clientDao);
    }

    Content downloadAllAttachments(long docId, ServiceLogger logger) throws SinkerException {
        return new AllFileDownload().downloadAllAttachments(clientDao, String.valueOf(docId), logger);
    }

    int getUnprocessedCount() throws SinkerException {
        return new StateMonitor().getDocumentCount(docType, clientDao);
    }
}
