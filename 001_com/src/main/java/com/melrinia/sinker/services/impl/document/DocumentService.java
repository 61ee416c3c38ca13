package com.melrinia.sinker.services.impl.document;

import serial.CountersException;

import com.melrinia.pc_banking.engine.FileDownload;
import com.melrinia.pc_banking.engine.JsBridgeProxy;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.StateMonitor;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.document.model.ChangeStatusRequest;
import com.melrinia.sinker.services.impl.document.model.DeleteDocResult;
import com.melrinia.sinker.services.impl.document.model.DocumentHistoryResponse;
import com.melrinia.sinker.services.impl.document.model.GetAttachResponse;
import com.melrinia.sinker.services.impl.document.model.GroupSignDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.MultiDocumentListRequest;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.SignDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.SignDocumentResult;
import com.melrinia.sinker.services.impl.document.model.UnprocessedDocumentResponse;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.web.protocol.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Сервис для работы с документами
 *
 */
@Path("/docs")
public class DocumentService implements IService {

    /**
     * Метод получения списка документов для отображения в разделе
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param request тело запроса
     * @return {@link DocumentListResponse}
     * @throws Exception
     */
    @POST
    @Path("{type}/filter")
    @ServiceMessage(message = "Получение списка документов с учётом фильтра", params = "[тип_документов={0}, статусы_документов={1}, фильтр={2}]", result = "Найдено документов: {0}")
    public DocumentListResponse getDocumentsList(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @NotNull(message = "Отсутствует запрос на получение списка документов") DocumentListRequest request) throws Exception {
        logger.params(docType, request.getStatuses(), request.getQuery());
        // The DAO path is "doc/" followed by the type from the URL. For example, type "abc" reads
        // from "doc/abc".
        DocumentListResponse response = new DocumentListLoader().prepareDocumentListResponse(dao, "doc/" + docType, request);
        // The logged result is the size of the returned list, so the list must not be null.
        logger.result(response.getDocumentList().size());
        return response;
    }
    /**
     * Метод получения списка документов для отображения в разделе
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param request тело запроса
     * @return {@link DocumentListResponse}
     * @throws Exception
     */
    @POST
    @Path("/multiDocsList/filter")
    @ServiceMessage(message = "Получение списка документов различных типов", params = "[типы_документов={0}, статусы_документов={1}, фильтр={2}]", result = "[количество документов={0}]")
    public DocumentListResponse getMultiDocsList(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса на получение списка документов различных типов") MultiDocumentListRequest request) throws SinkerException {
        logger.params(request.getDocTypes(), request.getStatuses(), request.getQuery());
        // Unlike the single-type variant, the DAO path here is built inside the loader from the
        // request's type list.
        DocumentListResponse response = new DocumentListLoader().prepareMultiDocumentListResponse(dao, request);
        logger.result(response.getDocumentList().size());
        return response;
    }

    /**
     * Метод получения документа
     * @param ibankDao экземпляр {@link IJeevesDao}
     * @param clientDao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param type Тип документа
     * @param docId Идентификатор документа
     * @return {@link DocumentResponse}
     * @throws Exception
     */
    @GET
    @Path("{type}/{docId}")
    @ServiceMessage(message = "Получение документа", params = "[тип_документа={0}, id_документа={1}]")
    public DocumentResponse getDocument(@Context("ibank_dao") IJeevesDao ibankDao, @Context("client_dao") IJeevesDao clientDao, @Context ServiceLogger logger, @PathParam("type") String type, @PathParam("docId") Long docId) throws Exception {
        logger.params(type, docId);
        // The id reaches the helper as a string. String.valueOf on a null Long gives the text
        // "null", not an exception.
        return new DocumentServiceHelper(clientDao, type).getDocumentResponse(ibankDao, String.valueOf(docId));
    }

    /**
     * Метод для получения нескольких документов
     *
     * @param ibankDao экземпляр {@link IJeevesDao}
     * @param clientDao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param type тип документа
     * @param docIds id документов
     * @return {@link DocumentResponse}
     * @throws Exception
     */
    @POST
    @Path("{type}/list")
    @ServiceMessage(message = "Получение документов", params = "[тип_документов={0}, id_документов={1}]")
    public List<DocumentResponse> getDocuments(@Context("ibank_dao") IJeevesDao ibankDao, @Context("client_dao") IJeevesDao clientDao, @Context ServiceLogger logger, @PathParam("type") String type, List<Long> docIds) throws Exception {
        logger.params(type, docIds);
        List<DocumentResponse> responses = new ArrayList<>();
        final DocumentServiceHelper documentServiceHelper = new DocumentServiceHelper(clientDao, type);
        // One helper serves every id. Responses come back in the same order as docIds, and an
        // empty list yields an empty response. The first failing id aborts the whole call.
        for (Long id : docIds) {
            responses.add(documentServiceHelper.getDocumentResponse(ibankDao, String.valueOf(id)));
        }

        return responses;
    }

    /**
     * Удаление документов
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/remove")
    @ServiceMessage(message = "Удаление документа", params = "[тип_документа={0}, id_документа={1}]")
    public void deleteDocument(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId) throws Exception {
        logger.params(docType, String.valueOf(docId));
        new DocumentServiceHelper(dao, docType).deleteDocument(docId);
    }

    /**
     * Удаление документов
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docIds id документа
     * @throws Exception
     */
    @POST
    @Path("{type}/removeList")
    @ServiceMessage(message = "Удаление документов", params = "[тип_документов={0}, id_документов={1}]")
    public List<DeleteDocResult> deleteDocuments(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @NotNull(message = "Отсутствует список идентификаторов документов") List<Long> docIds) throws Exception {
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, docType);
        List<DeleteDocResult> results = new ArrayList<>();
        logger.params(docType, docIds);
        // удаляем документы. при ошибке очередной операции в лог выводим факт ошибки,
        // а в ответ пользователю добавляем код и причину неудачи
        for(Long id : docIds) {
            try {
                helper.deleteDocument(id);
                results.add(new DeleteDocResult(id, DeleteDocResult.RemovalCode.SUCCESS));
            } catch (SinkerException e) {
                // The exception message goes both to the caller, as the failure reason, and to the
                // error log.
                results.add(new DeleteDocResult(id, DeleteDocResult.RemovalCode.ERROR, e.getMessage()));
                logger.error(e.getMessage());
            }
        }
       return results;
    }

    /**
     * Метод получения вложения в виде содержимого
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param attachId id вложения
     * @return {@link GetAttachResponse}
     * @throws Exception
     */
    @GET
    @Path("{type}/{docId}/attachments/{attachId}/asContent")
    @ServiceMessage(message = "Получение вложения", params = "[тип_документа={0}, id_документа={1}, id_вложения={2}]", result = "[тип вложения = {0}]")
    public GetAttachResponse getAttach(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId, @PathParam("attachId") Long attachId) throws Exception {
        logger.params(docType, docId, attachId);
        // The attachment is fetched by attachId alone. The docId from the URL is used only for
        // logging.
        GetAttachResponse response = new DocumentServiceHelper(dao, docType).getAttach(attachId);
        logger.result(response.getType());
        return response;
    }

    /**
     * Метод сохранения комментария в документ
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param comment Комментарий
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/comment")
    @ServiceMessage(message = "Сохранение комментария к документу", params = "Сохранение комментария [{0}] к документу. [тип документа={1},id_документа={2}]")
    public void saveComment(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId, String comment) throws CountersException, SinkerException {
        logger.params(comment, docType, docId);
        // The comment is logged first because the message template puts it at {0), ahead of the
        // type and the id.
        new DocumentServiceHelper(dao, docType).saveComment(docId, comment);
    }

    /**
     *  Удаление комментария из документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/comment/remove")
    @ServiceMessage(message = "Удаление комментария к документу", params = "[тип документа={0}, id_документа={1}].")
    public void deleteComment(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId) throws Exception {
        logger.params(docType, docId);
        new DocumentServiceHelper(dao, docType).deleteComment(docId);
    }

    /**
     * Метод получения вложения в виде файла
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param attachId id вложения
     * @param path путь к файлу
     * @throws Exception
     */
    @GET
    @Path("{type}/{docId}/attachments/{attachId}/asFile")
    @ServiceMessage(message = "Получение вложения документа", params = "[тип_документа={0}, id_документа={1}, id_вложения={2}]")
    public void getFileAttach(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId, @PathParam("attachId") long attachId, @NotNull(message = "Не задан обязательный параметр 'Путь к файлу'") @QueryParam("path") String path) throws Exception {
        // The ids are logged as strings, in the same order as the placeholders in the message
        // template.
        logger.params(docType, String.valueOf(docId), String.valueOf(attachId));
        // Only the attachment id and the target path are handed to the download. The type and the
        // docId are only logged.
        FileDownload download = new FileDownload();
        download.downloadAttachment(dao, attachId, path);
    }

    /**
     * Метод сохранения вложений документа (не реализован, всегда выбрасывает исключение)
     * @param dao экземпляр {@link IJeevesDao}
     * @param type тип документа
     * @param docId id документа
     * @return список id сохраненных файлов вложений
     * @throws SinkerException
     */
    @POST
    @Path("{type}/{docId}/attachments")
    public List<Long> saveAttachments(@Context("client_dao") IJeevesDao dao, @PathParam("type") String type, @PathParam("docId") String docId) throws SinkerException {
        // The call always fails with code 4, so the DAO and path parameters are never read.
        throw new SinkerException(4, "Сервис сохранения вложений документа не реализован");
    }

    /**
     * Удаление вложения одного из документов
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param attachId id вложения
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/attachments/{attachId}/remove")
    @ServiceMessage(message = "Удаление вложения", params = "[тип документа={0}, параметры={1}]")
    public void deleteAttach(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId, @PathParam("attachId") Long attachId) throws Exception {
        logger.params(docType, docId, attachId);
        // Both the document id and the attachment id are passed on, so the helper can tie the
        // attachment to its document.
        new DocumentServiceHelper(dao, docType).deleteAttach(docId, attachId);
    }

    /**
     * Удаление вложений одного из документов
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param attachIds id вложений
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/attachments/remove")
    @ServiceMessage(message = "Удаление вложений", params = "[тип документа={0}, параметры={1}]")
    public void deleteAttachments(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId, @NotNull(message = "Отсутствует список идентификаторов вложений") List<Long> attachIds) throws Exception {
        logger.params(docType, docId, attachIds);
        // The whole id list goes to the helper in one call. Whether a partial failure stops the
        // remaining ids is decided there, not here.
        new DocumentServiceHelper(dao, docType).deleteAttachments(docId, attachIds);
    }

    /**
     * Метод для отметки документа прочтенным/не прочтенным
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param isRead значение отметки о прочтении
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/setRead")
    @ServiceMessage(message = "Установка/снятие пометки о прочтении документа", params = "[тип_документа={0}, id_документа={1}, прочитан={2}]")
    public void setDocRead(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") long docId, @NotNull(message = "Пометка о прочтении 'isRead' не может быть пустой") boolean isRead) throws Exception {
        // isRead is a primitive boolean, so @NotNull can never see a null value here.
        logger.params(docType, docId, isRead);
        new DocumentServiceHelper(dao, docType).setDocRead(docId, isRead);
    }

    /**
     * Получение истории документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param depth кол-во записей истории
     * @return {@link DocumentHistoryResponse}
     * @throws SinkerException
     */
    @GET
    @Path("{type}/{docId}/history")
    @ServiceMessage(message = "Получение истории документа", params = "[тип документа={0}, идентификатор документа={1}, количество последних записей из истории документа={2}]", result = "[количество полученных записей из истории документа={0}]")
    public List<DocumentHistoryResponse> getHistory(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") long docId, @QueryParam("depth") Integer depth) throws SinkerException {
        // A missing or negative depth is clamped to 0 before it is logged or passed on, so the
        // helper never receives null or a negative number. For example, depth=-3 and no depth both
        // become 0, and depth=7 stays 7.
        int historyDepth = depth == null || depth < 0 ? 0 : depth;
        logger.params(docType, docId, historyDepth);
        List<DocumentHistoryResponse> responses = new DocumentServiceHelper(dao, docType).getHistory(docId, historyDepth);
        logger.result(responses.size());
        return responses;
    }

    /**
     * Метод для создания документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param type - тип документа
     * @param bic - БИК банка
     * @param account - счет
     * @return поля созданного документа
     * @throws Exception
     */
    @GET
    @Path("{type}/new")
    @ServiceMessage(message = "Создание документа", params = "[тип_документа={0}]")
    public Map<String, String> createDocument(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String type, @QueryParam("bic") String bic, @QueryParam("account") String account) throws Exception {
        logger.params(type);
        // bic and account are optional query parameters. They are passed on as given, possibly
        // null, and are not logged.
        return new DocumentServiceHelper(dao, type).createDocument(bic, account);
    }

    /**
     * Получение списка получателей документа
     *
     * @param dao  {@link IJeevesDao}
     * @param logger  сервис логер
     * @param type тип документа
     * @param docId id документа
     * @return список id получателей {@link List<Long>}
     * @throws SinkerException
     */
    @GET
    @Path("{type}/{docId}/recipients")
    @ServiceMessage(message = "Получение списка получателей документа", params = "[id_документа={0}]", result = "[количество_получателей={0}]")
    public List<Long> getRecipients(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String type, @PathParam("docId") long docId) throws SinkerException {
        // The template has a single placeholder, so only the id is logged and the type is left
        // out.
        logger.params(String.valueOf(docId));
        List<Long> recipients = new DocumentServiceHelper(dao, type).getRecipients(docId);
        logger.result(recipients.size());
        return recipients;
    }

    /**
     * Метод сохранения документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param saveDocumentRequest тело запроса
     * @return id сохраненного документа
     * @throws Exception
     */
    @POST
    @Path("{type}")
    @ServiceMessage(message = "Сохранение документа", params = "[тип_документа={0}, id_документа={1}]")
    public long saveDocument(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, SaveDocumentRequest saveDocumentRequest) throws Exception {
        // The document id is logged straight from the request body, so a null body fails here
        // before anything is saved.
        logger.params(docType, saveDocumentRequest.getDocId());
        return new DocumentServiceHelper(dao, docType).saveDocument(saveDocumentRequest);
    }

    /**
     * Метод для сохранения списка получателей документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param recipients список получателей
     * @throws SinkerException
     */
    @POST
    @Path("{type}/{docId}/recipients")
    @ServiceMessage(message = "Сохранение списка получателей документа", params = "[тип_документа={0}, id_документа={1}, получатели={2}]")
    public void saveRecipients(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") long docId, @NotNull(message = "Отсутствует список получателей") List<String> recipients) throws SinkerException {
        logger.params(docType, docId, recipients);
        // The recipients stay strings here, while getRecipients returns them as Long values.
        new DocumentServiceHelper(dao, docType).saveDocRecipient(docId, recipients);
    }

    /**
     * Метод получения мета информации о документе
     * @param logger сервис логер
     * @param docType тип документа
     * @return {@link DocumentMetaResponse}
     */
    @GET
    @Path("{type}/meta")
    @ServiceMessage(message = "Получение мета информации о полях документа", params = "[Тип документа={0}]")
    public DocumentMetaResponse getDocumentMeta(@Context ServiceLogger logger, @PathParam("type") String docType) {
        logger.params(docType);
        // No DAO is used, so the meta data depends only on the document type.
        return new DocumentServiceMetaHelper().getDocumentMeta(docType);
    }

    /**
     * Возвращает список объектов мета информации о полях документов
     * @param logger сервис логер
     * @param docTypes типы документов
     * @return список объектов {@link DocumentMetaResponse}
     */
    @POST
    @Path("/meta")
    @ServiceMessage(message = "Получение списка объектов мета информации о полях документов", params = "[типы документов={0}]")
    public List<DocumentMetaResponse>getDocumentMetas(@Context ServiceLogger logger, @NotEmpty(message = "Отсутствуют типы документов") List<String> docTypes) {
        logger.params(docTypes);
        // @NotEmpty rejects both a missing list and an empty one before any meta lookup runs.
        return new DocumentServiceMetaHelper().getDocumentMetas(docTypes);
    }

    /**
     * Метод для подписания документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param signDocumentRequest тело запроса
     * @return код нового статуса документа
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/sign")
    @ServiceMessage(message = "Подпись документа", params = "[тип_документа={0}, id_документа={1}]", result = "[новый_статус={0}]")
    public int signDocument(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") Long docId, SignDocumentRequest signDocumentRequest) throws Exception {
        logger.params(docType, docId);
        // The helper returns a Status. The log shows the Status object, while the caller receives
        // its integer code.
        Status status = new DocumentServiceHelper(dao, docType).signDocument(docId, signDocumentRequest);
        logger.result(status);
        // The return value is the numeric code from Status.intValue(), not the Status object
        // itself.
        return status.intValue();
    }

    /**
     * Метод для подписания группы документов
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docIdList тело запроса
     * @return Список {@link SignDocumentResult}
     * @throws Exception
     */
    @POST
    @Path("{type}/signList")
    @ServiceMessage(message = "Подпись документов", params = "[тип_документа={0}, id_документа={1}]", result = "[Документов на подпись: {0}. Из них успешно подписано: {1}]")
    public List<SignDocumentResult> signDocuments(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, List<GroupSignDocumentRequest> docIdList) throws Exception {
        // One helper is created for all documents in the group, since they share the same type.
        DocumentServiceHelper docHelper = new DocumentServiceHelper(dao, docType);
        List<SignDocumentResult> results = new ArrayList<>();
        int signedDocs = 0;
        // Each document is signed on its own through the same helper. A failure is recorded for
        // that document and does not stop the rest. The results keep the request order.
        for (GroupSignDocumentRequest request : docIdList) {
            long docId = request.getDocId();
            // Parameters are logged once per document, so one group request writes one params
            // entry for each id.
            logger.params(docType, String.valueOf(docId));
            // Any Exception is caught here, unlike deleteDocuments, which catches only
            // SinkerException. Any signing error therefore ends up in the result list instead of
            // failing the whole request.
            try {
                Status newStatus = docHelper.signDocument(docId, request);
                // A successful sign records the new status. A failed one records a null status
                // together with the exception message.
                results.add(new SignDocumentResult(docId, SignDocumentResult.SignCode.SUCCESS, newStatus, null));
                signedDocs++;
            } catch (Exception e) {
                logger.error(e.getMessage());
                results.add(new SignDocumentResult(docId, SignDocumentResult.SignCode.ERROR, null, e.getMessage()));
            }
        }
        // This logs the number of requests and the number of successes. For example, 5 requests
        // with 2 failures log 5 and 3. An empty list logs 0 and 0 and returns an empty list.
        logger.result(docIdList.size(), signedDocs);
        return results;
    }

    /**
     * Метод для установки статуса документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param docType тип документа
     * @param docId id документа
     * @param statusRequest запрос на изменение статуса документа
     * @throws Exception
     */
    @POST
    @Path("{type}/{docId}/status")
    @ServiceMessage(message = "Изменение статуса документа", params = "[тип_документа={0}, id_документа={1}, новый_статус={2}]")
    public void changeStatus(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String docType, @PathParam("docId") long docId, @NotNull(message = "Отсутствует запрос на изменение статуса документа") ChangeStatusRequest statusRequest) throws CountersException, SinkerException {
        // The request's status is read for logging before the change, so statusRequest must not be
        // null; @NotNull checks that.
        logger.params(docType, docId, statusRequest.getStatus());
        new DocumentServiceHelper(dao, docType).changeDocStatus(docId, statusRequest);
    }

    /**
     * Метод получения справочника типов и названий документов
     * @param logger сервис логер
     * @return справочник типов и человеческих названий документов
     * @throws Exception
     */
    @GET
    @Path("/nativeNames")
    @ServiceMessage(message = "Получение справочника типов и названий документов", result = "Всего типов: {0}")
    public Map<Object, Object> getDocumentsNativeNames(@Context ServiceLogger logger) throws Exception {
        // The resource is read through unchecked casts. It must be a map holding a "docs-type" map
        // whose values are maps with a "VALUE" entry. Any other shape fails here with
        // ClassCastException or NullPointerException.
        Map<String, Object> resource = (Map<String, Object>) JsBridgeProxy.getInstance().getResource("sys_res", "ref/docs-type");
        Map<String, Object> typeMap = (Map<String, Object>) resource.get("docs-type");
        Map<Object, Object> entries = new HashMap<>();
        // Each type key maps to the entry's "VALUE". For example, {"x": {"VALUE": "Name"}} becomes
        // {"x": "Name"}. An entry without "VALUE" maps its key to null.
        for (Object key : typeMap.keySet()) {
            // The inner values are cast to a raw Map, so the key type of each entry is not
            // checked.
            Map<String, Object> data = (Map) typeMap.get(key);
            entries.put(key, data.get("VALUE"));
        }
        logger.result(entries.size());
        return entries;
    }

    /**
     * Возвращает заархивированные вложения документа
     * @param dao экземпляр {@link IJeevesDao}
     * @param logger сервис логер
     * @param type тип документа
     * @param docId id документа
     * @return {@link Content} - заархивированные вложения
     * @throws SinkerException
     */
    @GET
    @Path("{type}/{docId}/attachments")
    @ServiceMessage(message = "Получение вложений", params = "[тип_документа={0}, id_документа={1}]")
    public Content getAllAttachments(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger logger, @PathParam("type") String type, @PathParam("docId") long docId) throws SinkerException {
        logger.params(type, String.valueOf(docId));
        // The logger is passed into the helper so the archiving step can write to the same request
        // log.
        return new DocumentServiceHelper(dao, type).downloadAllAttachments(docId, logger);
    }

    /**Возвращает количество непрочитанных документов данного типа.
     * @param dao {@link IJeevesDao}
     * @param log сервис логер
     * @param docType тип документа
     * @return количество непрочитанных документов
     */
    @GET
    @Path("{type}/unprocessedCount")
    @ServiceMessage(message = "Получение количества непрочитанных(необработанных) документов", params = "[тип_документа={0}]")
    public int getUnprocessedCount(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger log, @PathParam("type") String docType) throws SinkerException {
        log.params(docType);
        // The count covers only the type from the URL. The POST overload counts several types at
        // once.
        return new DocumentServiceHelper(dao, docType).getUnprocessedCount();
    }

    /**Возвращает количество непрочитанных документов данных типов.
     * @param dao {@link IJeevesDao}
     * @param log сервис логер
     * @param types тип документов. null = все типы
     * @return {@link List<UnprocessedDocumentResponse>} - количество непрочитанных документов для каждого типа
     */
    @POST
    @Path("/unprocessedCount")
    @ServiceMessage(message = "Получение количества непрочитанных документов", params = "[типы_документов={0}]", result = "[непрочитанных_документов={0}]")
    public List<UnprocessedDocumentResponse> getUnprocessedCount(@Context("client_dao") IJeevesDao dao, @Context ServiceLogger log, List<String> types) throws SinkerException {
        // A null list is logged as the word "all" so the log shows that every type was requested.
        log.params(types == null ? "all" : types);
        // When no body list is given, null is passed on instead of an empty array, which the
        // method contract treats as "all types". An empty list is not the same: it becomes a
        // zero-length array. Each count comes back as a string and is parsed with
        // Integer.parseInt, so a non-numeric value throws NumberFormatException rather than
        // SinkerException. One response item is produced per map entry, in the map's iteration
        // order.
        List<UnprocessedDocumentResponse> resp = new StateMonitor().getDocTypesState(dao, types == null ? null : types.toArray(new String[]{}))
                .entrySet().stream()
                .map(e ->new UnprocessedDocumentResponse(e.getKey(), Integer.parseInt(e.getValue())))
                .collect(Collectors.toList());
        // Only the total is logged, not the per-type breakdown. For example, counts of 3 and 5 log
        // 8.
        log.result(resp.stream()
                .mapToInt(r->r.getCount())
                .sum());
        return resp;
    }
}
