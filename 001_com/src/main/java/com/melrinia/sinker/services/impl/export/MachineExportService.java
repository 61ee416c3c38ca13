/*
 * Exposes machine-readable export operations as POST endpoints under /machineExport. Each endpoint
 * receives two DAOs injected by the context names "ibank_dao" and "client_dao", a ServiceLogger
 * and a validated request. It logs request values, then delegates to a MachineExportServiceHelper
 * built for that call. Logged values map by position onto the {n} placeholders of the endpoint's
 * @ServiceMessage params template, so the order of logger.params arguments must match the
 * template. The service itself keeps no fields and holds no state between requests.
 */
package com.melrinia.sinker.services.impl.export;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.export.model.CashFlowAndCalendarExportRequest;
import com.melrinia.sinker.services.impl.export.model.CounteragentsExportRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportEnclosuresResponse;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersResponse;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersWithEdsRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportResponse;
import com.melrinia.sinker.services.impl.export.model.MachineExportSingleOperWithEsRequest;
import com.melrinia.sinker.services.impl.export.model.NotificationsExportRequest;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

import java.util.List;

/**
 * Реализация сервиса <i>экспорта в файл в машиночитаемом формате</i>.
 */
@Path("/machineExport")
public class MachineExportService implements IService {

    /**
     * The logged values fill the template in order: begin date at {0} and end date at {1}, both
     * formatted dd.MM.yyyy, then export format at {2} and column sort state at {3}. Reordering the
     * arguments would put values under the wrong labels.
     */
    @POST
    @Path("/statement")
    @ServiceMessage(
            message = "Экспорт выписки в машинном формате",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, " +
                    "формат_экспорта={2}, сортировка={3}]"
    )
    public MachineExportOpersResponse exportOperations(
            @Context("ibank_dao") IJeevesDao iBankDao, @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid MachineExportOpersRequest exportOpersRequest) throws CountersException, SinkerException {

        logger.params(exportOpersRequest.getBeginDate(), exportOpersRequest.getEndDate(),
                exportOpersRequest.getExportFormat(), exportOpersRequest.getColumnSortState());
        // A new helper is built per call from the two DAOs only. The logger is not handed over, so
        // the logging above is all this endpoint records.
        return new MachineExportServiceHelper(iBankDao, clientDao).exportOperations(exportOpersRequest);
    }

    @POST
    @Path("/statementWithEs")
    @ServiceMessage(
            message = "Экспорт выписки в машинном формате c ЭП",
            params = "[ID счета={0}, дата начала={1,date,dd.MM.yyyy}}, дата окончания={2,date,dd.MM.yyyy}, признак внешнего счета={3}]"
    )
    public String exportOperationsWithEds(
            @Context("ibank_dao") IJeevesDao iBankDao, @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid MachineExportOpersWithEdsRequest request)
            throws SinkerException {

        // Four values for placeholders {0} to {3}. The account id comes first and the
        // external-account flag last, matching the template.
        logger.params(request.getAccountId(), request.getBeginDate(), request.getEndDate(), request.isExternal());
        return new MachineExportServiceHelper(iBankDao, clientDao).exportOperationsWithEds(request);
    }

    @POST
    @Path("/operationWithEs")
    @ServiceMessage(
            message = "Экспорт одиночной подписанной операции в машинном формате",
            params = "[ID_организации={0}, ID_счета={1}, хэш_операции={2}, название_файла={3}, признак_внешнего_счета={4}]"
    )
    public String exportSingleOperationWithEds(
            @Context("ibank_dao") IJeevesDao iBankDao, @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid MachineExportSingleOperWithEsRequest request)
            throws SinkerException {
        logger.params(request.getOrganizationId(), request.getAccountId(), request.getOperHash(), request.getFileName(),
                request.isExternal());
        // Five values fill {0} to {4}: organization, account, operation hash, file name and
        // external flag. The result is returned as a String, like the statement-with-signature
        // endpoint.
        return new MachineExportServiceHelper(iBankDao, clientDao).exportSingleOperationWithEs(request);
    }

    @POST
    @Path("/notifications")
    @ServiceMessage(
            message = "Экспорт отчета статистики по уведомлениям",
            params = "[тип отчета={0}, дата начала={1}, дата окончания={2}, порядок сортировки={3}]"
    )
    public MachineExportResponse exportNotifications(@Context("ibank_dao") IJeevesDao iBankDao,
            @Context("client_dao") IJeevesDao clientDao, @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid NotificationsExportRequest request)
            throws SinkerException {
        // The template here gives the dates no date format style. The begin and end dates
        // therefore render with the default formatting for their type, unlike the statement
        // endpoints.
        logger.params(request.getReportType(), request.getBeginDate(), request.getEndDate(), request.getOrderBy());

        MachineExportServiceHelper helper = new MachineExportServiceHelper(iBankDao, clientDao);
        return helper.exportNotification(request);
    }

    /**
     * Возвращает файл отчета "Движение ДС" в машинном формате.
     * @param logger логгер сервиса
     * @param iBankDao dao iBank
     * @param clientDao dao клиента
     * @param request запрос на формирование отчета
     * @throws SinkerException
     */
    @POST
    @Path("/cashFlow")
    @ServiceMessage(
            message = "Экспорт отчета \"Движение ДС\" в машинном формате",
            params = "[ID бюджета={0}, дата_начала={1,date,dd.MM.yyyy}, дата_окончания={2,date,dd.MM.yyyy}, " +
                    "ID_разрезов={3}, включать_внебюджетные={4}]"
    )
    public MachineExportResponse exportCashFlowReport(@Context("ibank_dao") IJeevesDao iBankDao,
            @Context("client_dao") IJeevesDao clientDao, @Context ServiceLogger logger,
            @Valid CashFlowAndCalendarExportRequest request) throws SinkerException {
        // Five values fill {0} to {4}. The section id list goes into a single placeholder and the
        // include-non-budget flag comes last.
        logger.params(request.getBudgetId(), request.getBeginDate(), request.getEndDate(), request.getSectionIds(),
                request.isIncludeNonBudget());

        MachineExportServiceHelper helper = new MachineExportServiceHelper(iBankDao, clientDao);
        return helper.exportCashFlowReport(request);
    }

    /**
     * Возвращает файл справочника контрагентов в машинном формате
     * @param logger логгер сервиса
     * @param iBankDao dao iBank
     * @param clientDao dao клиента
     * @param request запрос на формирование файла справочника
     * @return файл справочника контрагентов
     * @throws SinkerException
     */
    @POST
    @Path("/counteragents")
    @ServiceMessage(message = "Экспорт справочника контрагентов",
            params = "[наименование справочника={0}, идентификаторы записей={1}]"
    )
    public MachineExportResponse exportCounteragents(
            @Context("ibank_dao") IJeevesDao iBankDao, @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса на экспорт справочника контрагентов")
            @Valid CounteragentsExportRequest request
    ) throws SinkerException {
        // Two values: the thesaurus type name at {0} and the whole collection of counteragent ids
        // at {1}.
        logger.params(request.getThesaurusTypeName(), request.getCounteragentIds());

        MachineExportServiceHelper helper = new MachineExportServiceHelper(iBankDao, clientDao);
        return helper.exportCounteragents(request);
    }

    /**
     * Возвращает файл с реестром приложений к валютной выписке.
     * @param logger логгер сервиса
     * @param iBankDao dao iBank
     * @param clientDao dao клиента
     * @param ids список идентификаторов экспортируемых приложений
     * @throws SinkerException
     */
    @POST
    @Path("/enclosures")
    @ServiceMessage(
            message = "Экспорт приложений к валютной выписке",
            params = "[идентификаторы экспортируемых приложений к валютной выписке={0}]"
    )
    public MachineExportEnclosuresResponse exportEnclosuresReport(
            @Context("ibank_dao") IJeevesDao iBankDao, @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger,
            @NotEmpty(message = "Отсутствуют параметры запроса на экспорт приложений к валютной выписке")
            List<Long> ids
    ) throws SinkerException {
        // The id list is logged as one value for {0}. @NotEmpty, rather than @Valid on a request
        // object, is what guards this endpoint's input before the helper runs.
        logger.params(ids);

        MachineExportServiceHelper helper = new MachineExportServiceHelper(iBankDao, clientDao);
        return helper.exportEnclosures(ids);
    }
}
