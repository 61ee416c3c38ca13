package com.melrinia.sinker.export;

import com.google.gson.internal.Primitives;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.document.DocumentPrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.GsonUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.zip.GZIPOutputStream;

/*
 * Обработчик запроса для вызова процедуры экспорта документов
 */
public class ExportDocuments implements RequestHandler {

    /**
     * Обработчик вызова procedure экспорта документов
     *
     * @param request запрос.
     * @return ответ с данными экспорта.
     */
    @Override
    public com.melrinia.sinker.web.protocol.Response invoke(Request request) throws SinkerException {
        // The DAOs come from request parameters. requestData must hold JSON with an "exportData"
        // array of ExportRequest objects.
        RequestParam par = request.param;
        IJeevesDao clientDao = (IJeevesDao) par.get("$client_dao");
        IJeevesDao ibankDao = (IJeevesDao) par.get("$ibank_dao");
        ExporterType exporterType = ExporterType.valueOfName(par.getProperty("exportType"));
        JsonParser jp = new JsonParser();
        String requsetData = par.getProperty("requestData");
        JsonObject jParams = jp.parse(new StringReader(requsetData)).getAsJsonObject();

        Gson gson = GsonUtils.getGson();
        JsonElement exportData = jParams.get("exportData");
        Class<ExportRequest[]> requestsClass = ExportRequest[].class;
        Object parsed = gson.fromJson(exportData, requestsClass);
        ExportRequest[] requests = Primitives.wrap(requestsClass).cast(parsed);

        try {
            ExportResponse response = doExport(clientDao, ibankDao, exporterType, requests, null);
            return new com.melrinia.sinker.web.protocol.Response(request.uid, response, "object");
        } catch (Throwable e) {
            throw new SinkerException(4, Messages.get("ExportError"), e);
        }
    }

    /**
     * Основной метод экспорта документов.
     *
     * @param clientDao База данных клиента.
     * @param ibankDao База данных ibank.
     * @param exporterType Тип экспортера.
     * @param requests Входные данные.
     * @return Ответ процедуры.
     */
    public ExportResponse doExport(IJeevesDao clientDao, IJeevesDao ibankDao, ExporterType exporterType,
                                   ExportRequest[] requests, ServiceLogger logger) throws Exception {
        File fn = AppStore.currentAppStore().createTempGzipFile();
        ExportResponse response;
        // The report is written gzip-compressed to a temp file. The response is built only after
        // the export and flush succeed, and the stream closes even on failure.
        try (OutputStream foStream = new GZIPOutputStream(new FileOutputStream(fn))) {
            String docName = getDocName(requests, clientDao);
            MelriniaExporter exporter = ExportUtils.getMelriniaExporter(exporterType, foStream, docName);
            exporter.setInput(new DocumentPrintHandler(clientDao, ibankDao, requests, logger)).exportReport();
            foStream.flush();
            response = ExportDocumentUtils.makeExportResponse(
                    exporterType, fn.getName(), docName, exporter.isLandscape());
        }
        return response;
    }

    /**
     * Получение имени для документа/списка документов в печатной форме.
     *
     * @param requests Исходные данные.
     * @param clientDao База данных клиента.
     * @return Имя для документа.
     */
    private String getDocName(ExportRequest[] requests, IJeevesDao clientDao) throws SinkerException {
        // Several requests, or none at all, get a generic list name. Only a single document is
        // named by its type, number and date.
        if (requests.length != 1) {
            return "Список документов";
        }
        // The document is assumed to exist. A missing one would fail on getType.
        PersistentDocument document = clientDao.findDocument(String.valueOf(requests[0].getId()));
        String docType = document.getType();
        TypedContent content = ContentConverter.toTypedContent(docType, document.getContent());
        // Characters that are illegal in file names are replaced, because the name becomes the
        // download file name.
        return ExportUtils.replaceIllegalChars(getDocumentNativeName(docType) + createNumberAndDateString(content));
    }

    /**
     * Получение локализованного названия для типа документа.
     *
     * @param docType Внутреннее обозначение типа документа.
     * @return Локализованное имя.
     */
    private String getDocumentNativeName(String docType) {
        ContentMeta docDef = ContentConverter.getDocDef(docType);
        return docDef != null ? docDef.getDescription() : "Документ";
    }

    /**
     * Создание строки с номером и датой документа.
     *
     * @param content Содержимое документа.
     * @return реквизита Номер+Дата
     */
    private String createNumberAndDateString(TypedContent content) {
        // Either part is left out when its meta value is missing. With both missing, only the type
        // name remains.
        String number = content.getMetaValue("number");
        String date = content.getMetaValue("date");
        StringBuilder sb = new StringBuilder();
        if (number != null) {
            sb.append(" N ").append(number);
        }
        if (date != null) {
            sb.append(" от ").append(date);
        }
        return sb.toString();
    }

    /**
     * Метод, определяющий будет ли процедура работать на запись или нет:
     *
     * @return true - процедура работает только на чтение. false - процедура работает на чтение/запись.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
