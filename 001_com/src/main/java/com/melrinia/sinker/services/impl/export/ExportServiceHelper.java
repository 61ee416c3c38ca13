/*
 * Turns each export request into an export result for a non-machine export path. Every public
 * method follows the same path: it parses the request's raw data with OfflineUtils.parseObject
 * into a typed payload and logs selected payload fields through sLogger.params. It then builds a
 * new exporter object and delegates to it with the DAOs and the request's export type, wrapping
 * failures into a SinkerException with code 4. The helper keeps only the two DAOs and the logger
 * given at construction. It holds no other state, so calls can come in any order.
 */
package com.melrinia.sinker.services.impl.export;

import serial.CountersException;

import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocuments;
import com.melrinia.sinker.export.ExportPaymentList;
import com.melrinia.sinker.export.ExportReport;
import com.melrinia.sinker.export.ExportThesaurus;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.export.opers.ExportOperationDocuments;
import com.melrinia.sinker.export.opers.ExportOperationDocumentsZip;
import com.melrinia.sinker.export.opers.ExportOperations;
import com.melrinia.sinker.export.salary.ExportSalaryRegistry;
import com.melrinia.sinker.services.impl.export.model.DocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportData;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportRequest;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.services.impl.export.model.ReportExportRequest;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportData;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportRequest;
import com.melrinia.sinker.services.impl.export.model.StatementExportRequest;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportData;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;

import java.io.IOException;

/**
 * Хелпер для экспорта.
 *
 */
class ExportServiceHelper {

    /**
     * Two DAOs are passed to most exporters, in an order that differs per exporter
     * (exportDocuments passes clientDao first). exportPaymentList passes only clientDao.
     */
    private final IJeevesDao iBankDao;
    private final IJeevesDao clientDao;
    /**
     * Shared by all calls. Each method logs its parameters here once, before delegating, and some
     * exporters receive the logger as well.
     */
    private final ServiceLogger sLogger;

    ExportServiceHelper(IJeevesDao iBankDao, IJeevesDao clientDao, ServiceLogger sLogger) {
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
        this.sLogger = sLogger;
    }

    ExportResponse exportDocuments(DocumentExportRequest request) throws SinkerException {
        try {
            // The data holds a JSON-like array of document requests. Its length, not its contents,
            // is what gets logged, so an empty array logs 0 and still reaches the exporter.
            final ExportRequest[] documentRequests = OfflineUtils.parseObject(request.getData(), ExportRequest[].class);
            sLogger.params(request.getExportType(), request.getLocale(), request.isPrint(), documentRequests.length,
                    request.getFilterId());
            return new ExportDocuments().doExport(clientDao, iBankDao, request.getExportType(), documentRequests,
                    sLogger);
        } catch (Exception e) {
            // Catching Exception means parse errors and runtime failures alike reach the caller as
            // SinkerException code 4, with the original exception kept as cause.
            throw new SinkerException(4, "Ошибка при экспорте документа(ов)", e);
        }
    }

    ExportResponse exportReport(ReportExportRequest request) throws SinkerException {
        try {
            final ReportExportData reportRequest = OfflineUtils.parseObject(request.getData(), ReportExportData.class);
            // Only the report type is logged. The export type and DAOs go straight to
            // ExportReport.
            sLogger.params(reportRequest.getReportType());
            return new ExportReport().doExport(reportRequest, request.getExportType(), clientDao, iBankDao);
        } catch (Exception e) {
            throw new SinkerException(4, "Ошибка при экспорте отчета", e);
        }
    }

    ExportResponse exportOperationDocument(OperationDocumentExportRequest request) throws SinkerException {
        // Both operation-document exports share the private flow below and differ only in the
        // exporter instance passed in.
        return exportOperationDocument(request, new ExportOperationDocuments());
    }

    ExportResponse exportOperationDocumentZip(OperationDocumentExportRequest request) throws SinkerException {
        // ExportOperationDocumentsZip is accepted where ExportOperationDocuments is declared, so
        // it is a subtype, and its doExport override decides the archive output.
        return exportOperationDocument(request, new ExportOperationDocumentsZip());
    }

    ExportResponse exportPaymentList(PaymentListExportRequest paymentList) throws SinkerException {
        try {
            final PaymentListExportData paymentListData = OfflineUtils.parseObject(paymentList.getData(),
                    PaymentListExportData.class);
            // Logs seven payload fields in a fixed order, including the sort fields and the
            // execute-date filter flag.
            sLogger.params(paymentListData.getTitle(), paymentListData.getStatuses(), paymentListData.getDocIds(),
                    paymentListData.getBeginDate(), paymentListData.getEndDate(),
                    paymentListData.isFilteredByExecuteDate(), paymentListData.getSortedFields());
            return new ExportPaymentList().doExport(clientDao, paymentListData, paymentList.getExportType());
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте реестра платежных поручений", e);
        }
    }

    /**
     * Only IOException is wrapped here. Other exceptions leave the method unwrapped, and
     * CountersException is declared for the exporter's use.
     */
    ExportResponse exportSalaryRegistry(SalaryRegistryExportRequest request) throws SinkerException, CountersException {
        try {
            SalaryRegistryExportData exportRequest = OfflineUtils.parseObject(request.getData(),
                    SalaryRegistryExportData.class);
            // docType is checked before logging, so a request without it is never logged. Its
            // IllegalArgumentException escapes unwrapped because the handler below catches only
            // IOException.
            if (exportRequest.getDocType() == null) {
                throw new IllegalArgumentException("Отсутствует параметр запроса 'docType'");
            }
            sLogger.params(exportRequest.getDocType(), exportRequest.getStatuses(), exportRequest.getDocIds(),
                    exportRequest.getBeginDate(), exportRequest.getEndDate());
            return new ExportSalaryRegistry().doExport(clientDao, iBankDao, request.getExportType(), exportRequest,
                    sLogger);
        } catch (IOException e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте реестра документов зарплатного проекта", e);
        }
    }

    ExportResponse exportOperations(StatementExportRequest request) throws SinkerException {
        try {
            OperationsRequest operRequest = OfflineUtils.parseObject(request.getData(), OperationsRequest.class);
            sLogger.params(operRequest.accountId, operRequest.external, operRequest.beginDate, operRequest
                    .endDate);
            // validate() runs after logging, so the account and dates of a rejected request are
            // still recorded.
            operRequest.validate();
            return new ExportOperations().doExport(sLogger, clientDao, iBankDao, request.getExportType(), operRequest);
        } catch (IOException e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте выписки", e);
        }
    }

    ExportResponse exportThesaurus(ThesaurusExportRequest request) throws SinkerException {
        try {
            ThesaurusExportData exportRequest =
                    OfflineUtils.parseObject(request.getData(), ThesaurusExportData.class);

            // Both required fields are checked before logging. Because this method catches
            // Exception, these IllegalArgumentExceptions reach the caller as SinkerException code
            // 4 with the message kept in the cause.
            if (exportRequest.getThesaurusType() == null) {
                throw new IllegalArgumentException("Отсутствует обязательный параметр 'thesaurusType'");
            }
            if (exportRequest.getRequestParam() == null) {
                throw new IllegalArgumentException("Отсутствует обязательный параметр 'requestParam'");
            }

            sLogger.params(exportRequest.getThesaurusType());
            return new ExportThesaurus().doExport(clientDao, iBankDao, exportRequest, request.getExportType());
        } catch (Exception e) {
            throw new SinkerException(4, "Ошибка при экспорте справочника", e);
        }
    }

    /**
     * Shared body for exportOperationDocument and exportOperationDocumentZip. It parses
     * OperationDocumentExportData, logs account, external flag and operation count, then calls the
     * given exporter.
     */
    private ExportResponse exportOperationDocument(
            OperationDocumentExportRequest request, ExportOperationDocuments documents
    ) throws SinkerException {

        try {
            OperationDocumentExportData data = OfflineUtils.parseObject(request.getData(),
                    OperationDocumentExportData.class);
            // A null operations list is logged as 0 rather than failing. For example, a payload
            // with no operations logs (accountId, external, 0) and is still exported.
            sLogger.params(data.getAccountId(), data.isExternal(), data.getOperations() == null? 0: data.getOperations()
                    .size());
            return documents.doExport(clientDao, iBankDao, request.getExportType(), data);
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте докуметов из выписки", e);
        }
    }

}
