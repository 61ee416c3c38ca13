/*
 * Exposes export operations as POST endpoints under /export, one per kind of entity, each taking a
 * request bean, two data access objects and a logger injected by context. Every endpoint does the
 * same thing: it builds a new ExportServiceHelper from the two DAOs and the logger, calls the
 * helper's matching method and returns its ExportResponse. Because a helper is created per call
 * and this class has no fields, nothing is shared between requests through it.
 */
package com.melrinia.sinker.services.impl.export;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.export.model.DocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportRequest;
import com.melrinia.sinker.services.impl.export.model.ReportExportRequest;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportRequest;
import com.melrinia.sinker.services.impl.export.model.StatementExportRequest;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportRequest;
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

/**
 * Сервис для экспорта различных сущностей
 */
@Path("/export")
public class ExportService implements IService {
    /**
     * The params text of ServiceMessage uses numbered placeholders, {0} to {4} here. The
     * "ibank_dao" and "client_dao" context names choose which DAO goes to which parameter, and the
     * helper receives them in that order.
     */
    @POST
    @Path("/document")
    @ServiceMessage(message = "Экспорт документов",
            params = "[тип_экспорта={0}, локаль={1}, признак_печати={2}, количество_документов={3}, идентификатор_фильтра={4}]")
    public ExportResponse exportDocuments(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam DocumentExportRequest request) throws SinkerException {
        // The request carries NotNull with the message "Отсутствуют параметры запроса", and Valid
        // asks for its fields to be checked; exceptions thrown by the helper propagate unchanged
        // to the caller.
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportDocuments(request);
    }

    @POST
    @Path("/report")
    @ServiceMessage(message = "Экспорт отчета",
            params = "[тип_отчета={0}]")
    public ExportResponse exportReport(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam ReportExportRequest request) throws SinkerException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportReport(request);
    }

    /**
     * Shares OperationDocumentExportRequest and its message text with exportOperationDocumentZip;
     * the two endpoints differ only in which helper method they call.
     */
    @POST
    @Path("/operationDocument")
    @ServiceMessage(message = "Экспорт документов из выписки",
            params = "[id счета={0}, внешний счет={1}, количество документов={2}]")
    public ExportResponse exportOperationDocument(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam OperationDocumentExportRequest request) throws SinkerException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportOperationDocument(request);
    }

    /**
     * Same input and log text as exportOperationDocument at /operationDocument; only the helper's
     * exportOperationDocumentZip decides how the result differs.
     */
    @POST
    @Path("/operationDocumentZip")
    @ServiceMessage(message = "Экспорт документов из выписки",
            params = "[id счета={0}, внешний счет={1}, количество документов={2}]")
    public ExportResponse exportOperationDocumentZip(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam OperationDocumentExportRequest request) throws SinkerException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportOperationDocumentZip(request);
    }

    /**
     * Seven placeholders, {0} to {6}, are declared, covering header, statuses, document ids, the
     * date range, the execution-date filter flag and sorting.
     */
    @POST
    @Path("/paymentList")
    @ServiceMessage(message = "Экспорт реестра платежных поручений",
            params = "[заголовок={0}, статусы={1}, идентификаторы_документов={2}, начальная_дата={3}, конечная_дата={4}, признак_фильтра_по_дате_исполнения_документа={5}, сортировка={6}]")
    public ExportResponse exportPaymentList(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam PaymentListExportRequest request) throws SinkerException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportPaymentList(request);
    }

    /**
     * Unlike the others, this endpoint also declares CountersException from the helper's
     * exportSalaryRegistry; the {3,date,dd.MM.yyyy} style placeholders follow
     * java.text.MessageFormat syntax and render the start and end dates as day, month and year.
     */
    @POST
    @Path("/salaryRegistry")
    @ServiceMessage(message = "Экспорт реестра документов зарплатного проекта",
            params = "[тип_документов={0}, статусы_документов={1}, идентификаторы_документов={2}, дата_начала={3,date,dd.MM.yyyy}, дата_окончания={4,date,dd.MM.yyyy}]")
    public ExportResponse exportSalaryRegistry(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam SalaryRegistryExportRequest request) throws SinkerException, CountersException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportSalaryRegistry(request);
    }

    /**
     * Served at /statement but named exportOperations; it uses the same date placeholder style as
     * the salary registry export, with the account id and external account before the dates.
     */
    @POST
    @Path("/statement")
    @ServiceMessage(message = "Экспорт выписки",
            params = "[id_счета={0}, внешний_счет={1}, дата_начала={2,date,dd.MM.yyyy}, дата_окончания={3,date,dd.MM.yyyy}]")
    public ExportResponse exportOperations(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam StatementExportRequest request) throws SinkerException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportOperations(request);
    }

    /**
     * Exports the directory named by the request, with one placeholder for it.
     */
    @POST
    @Path("/thesaurus")
    @ServiceMessage(message = "Экспорт справочника",
            params = "[справочник={0}]")
    public ExportResponse exportThesaurus(
            @Context("ibank_dao") IJeevesDao ibankDao,
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid @BeanParam ThesaurusExportRequest request) throws SinkerException {
        return new ExportServiceHelper(ibankDao, clientDao, logger).exportThesaurus(request);
    }
}
