/*
 * Builds a printable salary-project registry from the client's documents and returns it as an
 * export response. invoke turns the request's string parameters into a SalaryRegistryExportData
 * (date range, status codes, document ids, document type) and hands it to doExport. doExport
 * selects documents either by explicit ids or by a type/status/date query. It then feeds every
 * document's content into one shared map through SalaryRegistryContentHelper, fills the
 * "jr_salary_registry" Jasper report from that map, and packs it with
 * ExportUtils.exportToGzipFile. Failures surface as SinkerException with code 4.
 */
package com.melrinia.sinker.export.salary;

import serial.CountersException;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.content.SalaryRegistryContentHelper;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.data.InfExportContentImpl;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportData;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Экспорт реестра документов зарплатного проекта
 */


public class ExportSalaryRegistry implements RequestHandler {

    /**
     * These three document types are the only ones getSalaryRegistryName knows. Any other docType
     * still passes selection and content preparation, but fails after the report has been filled.
     */
    private static final String SALARY_RECREATE_CARD_ORDER = "doc/salary_recreate_card_order";
    private static final String SALARY_OVERDRAFT_ORDER = "doc/salary_overdraft_order";
    private static final String SALARY_OPEN_CARD = "doc/salary_open_card";

    // Документы в этих статусах не попадают в экспорт по списку идентификаторов
    private static final List<Integer> SALARY_REGISTRY_FILTERED_STATUSES =
            Collections.unmodifiableList(Arrays.asList(Status.DRAFT.intValue(),
                    Status.DRAFT_LOCAL.intValue(),
                    Status.DELETED_DRAFT_LOCAL.intValue()));

    @Override
    public Response invoke(Request request) throws SinkerException {
        // invoke takes both DAOs from request parameters as they are and does not check them.
        final RequestParam reqParam = request.param;
        final IJeevesDao clientDao = (IJeevesDao) reqParam.get("$client_dao");
        final IJeevesDao ibankDao = (IJeevesDao) reqParam.get("$ibank_dao");

        try {
            // All filter values arrive as strings in requestData. Only "docType" is mandatory, and
            // its absence aborts before any DAO is touched.
            final Map<String, String> requestData = OfflineUtils.parseObject(
                    reqParam.getProperty("requestData"), Map.class);
            final ExporterType exportType = ExporterType
                    .valueOfName(reqParam.getProperty("exportType"));
            final String docType = requestData.get("docType");
            if (docType == null) {
                throw new SinkerException(4,
                        Messages.get("ParamNotFound", "DT"));
            }

            // Every filter is optional and becomes null when its string is empty. For example,
            // "docIds" = "15;22" gives [15, 22], and selectDocuments then ignores the dates and
            // statuses.
            final SalaryRegistryExportData exportData = new SalaryRegistryExportData();
            exportData.setBeginDate(getDateParam(requestData, "beginDate"));
            exportData.setEndDate(getDateParam(requestData, "endDate"));
            exportData.setStatuses(parseStatus(requestData.get("status")));
            exportData.setDocIds(parseDocIds(requestData.get("docIds")));
            exportData.setDocType(docType);

            // The logger is null on this path, so ExportService is built without one.
            final ExportResponse exportResponse = doExport(
                    clientDao, ibankDao, exportType, exportData, null);
            return new Response(request.uid, exportResponse, "object");
        } catch (CountersException ce) {
            throw new SinkerException(4,
                    Messages.get("CanNotLoadDocument"), ce);
        } catch (Exception e) {
            throw new SinkerException(4,
                    Messages.get("ExportSalaryRegistry-EXPORT_ERROR"), e);
        }

    }

    public ExportResponse doExport(IJeevesDao clientDao, IJeevesDao ibankDao,
                                   ExporterType exportType, SalaryRegistryExportData exportData,
                                   ServiceLogger logger)
            throws SinkerException, CountersException {

        final String docType = exportData.getDocType();
        final List<PersistentDocument> documentBodies =
                selectDocuments(clientDao, docType, exportData);
        // This covers both an empty query result and the case where every requested id was dropped
        // as a draft.
        if (documentBodies.isEmpty()) {
            throw new SinkerException(4,
                    "Отсутствуют документы для экспорта.");
        }
        final ExportService exportService = new ExportService(clientDao, ibankDao, logger);

        final SalaryRegistryContentHelper contentHelper =
                new SalaryRegistryContentHelper(docType, exportService);
        final ContentMeta meta = ContentConverter.getDocDef(docType);

        // One map is shared by all documents: prepareContent adds each document to it in the order
        // selectDocuments returned them, and the report is then filled from the combined map.
        final Map<String, Object> contentMap = new HashMap<>();
        documentBodies.forEach(document -> {
            final InfExportContentImpl docContent = new InfExportContentImpl(meta, document.getContent());
            contentHelper.prepareContent(exportService, docContent, contentMap);
        });

        // Errors from filling, from naming (an unknown docType) and from packaging are all
        // rethrown under one message.
        try {
            final JasperPrintFiller jpFiller =
                    new JasperPrintFiller(clientDao, "salary", exportType);
            final JasperPrint jasperPrint = jpFiller.fillJasperPrint("jr_salary_registry", contentMap);
            final String salaryRegistryName = getSalaryRegistryName(docType);
            // The orientation is read from the already filled print and passed into the response
            // with the file.
            final boolean isLandscape = ExportUtils.isLandscape(jasperPrint);
            return ExportDocumentUtils.makeExportResponse(exportType, ExportUtils
                    .exportToGzipFile(exportType, jasperPrint, salaryRegistryName),
                    salaryRegistryName, isLandscape);
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте реестра документов зарплатного проекта", e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * The returned title serves both as the export file name and as the name in the response.
     */
    private String getSalaryRegistryName(String docType) throws SinkerException {
        if (SALARY_RECREATE_CARD_ORDER.equals(docType)) {
            return "Реестр сотрудников на перевыпуск банковской карты";
        }
        if (SALARY_OVERDRAFT_ORDER.equals(docType)) {
            return "Реестр сотрудников на предоставление овердрафта";
        }
        if (SALARY_OPEN_CARD.equals(docType)) {
            return "Реестр сотрудников для открытия карт";
        }
        throw new SinkerException(4,
                "Ошибка при экспорте реестра документов зарплатного проекта.");
    }

    private List<PersistentDocument> selectDocuments(
            IJeevesDao clientDao, String docType, SalaryRegistryExportData exportData)
            throws CountersException,
            SinkerException {
        // Coming from invoke, docIds is either null or non-empty, because parseDocIds turns an
        // empty string into null. A caller of doExport that passes an empty list selects nothing
        // and gets the "no documents" error.
        final List<Long> docIds = exportData.getDocIds();
        if (docIds == null) {
            // A null status list is passed on as a null array rather than an empty one.
            return clientDao.listPersistentDocument(docType,
                    exportData.getStatuses() == null ? null : exportData.getStatuses().toArray(new Integer[0]),
                    exportData.getBeginDate(), exportData.getEndDate());
        }
        final List<PersistentDocument> documents = new ArrayList<>();
        for (Long id : docIds) {
            // Ids are loaded one at a time. A document in a draft status is skipped silently
            // rather than reported.
            final PersistentDocument document = clientDao.loadDocumentById(id);
            if (!SALARY_REGISTRY_FILTERED_STATUSES.contains(document.getStatus())) {
                documents.add(document);
            }
        }

        return documents;
    }


    /**
     * The string is split on ';', and any piece that is not a number throws NumberFormatException.
     * For example, "15;;22" fails on the empty middle piece, and invoke reports it as the generic
     * export error.
     */
    private List<Long> parseDocIds(String docIdsStr) {
        if (StringUtils.isEmpty(docIdsStr)) {
            return null;
        }
        return Arrays.stream(docIdsStr.split(";")).map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * Statuses use the same ';' format and fail the same way on non-numeric pieces.
     */
    private List<Integer> parseStatus(String statusStr) {
        if (StringUtils.isEmpty(statusStr)) {
            return null;
        }
        return Arrays.stream(statusStr.split(";")).map(Integer::parseInt).collect(Collectors.toList());
    }

    private Date getDateParam(Map<String, String> rd, String key) throws SinkerException {
        String value = rd.get(key);
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        Date dateVal = DateUtils.parseDate(value, false);
        // A value that DateUtils cannot parse is rejected with a message that names both the key
        // and the raw value.
        if (dateVal == null) {
            throw new SinkerException(4,
                    Messages.get("InvalidParam", key, value));
        }
        return dateVal;
    }

}
