/*
 * Serves report endpoints under /reports. Every handler follows the same order: it logs its inputs
 * through the injected ServiceLogger, creates a new ReportServiceHelper around the client DAO, and
 * delegates the query to it. It then logs the size of one collection in the response and returns
 * the response. Handlers that also need the ibank DAO pass it into the helper call rather than the
 * constructor. Required inputs are declared with NotNull, and some request bodies are also marked
 * Valid.
 */
package com.melrinia.sinker.services.impl.report;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.report.model.AcceptLimitReportResponse;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportRequest;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportResponse;
import com.melrinia.sinker.services.impl.report.model.CashFlowReportRequest;
import com.melrinia.sinker.services.impl.report.model.CashFlowReportResponse;
import com.melrinia.sinker.services.impl.report.model.ContractReportRequest;
import com.melrinia.sinker.services.impl.report.model.ContractReportResponse;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportRequest;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportResponse;
import com.melrinia.sinker.services.impl.report.model.OverturnBalanceReportResponse;
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

/**
 * Предоставление различных отчетов
 */
@Path("/reports")
public class ReportService implements IService {

    /**
     * GET /acceptLimits/{type}. The type comes from the path and reaches the helper as a raw
     * string. The result count is the number of topics, so the helper has to return a non-null
     * topics list or the logging line throws.
     */
    @GET
    @Path("/acceptLimits/{type}")
    @ServiceMessage(
            message = "Получение отчета по ограничениям платежей",
            params = "[Тип отчета={0}]",
            result = "[Всего записей={0}]"
    )
    public AcceptLimitReportResponse getAcceptLimitReport(
            @Context("client_dao") final IJeevesDao dao,
            @PathParam("type") final String type,
            @Context final ServiceLogger logger) throws SinkerException {

        // The single argument fills {0} in the params template. It is logged before the helper
        // runs.
        logger.params(type);

        final ReportServiceHelper helper = new ReportServiceHelper(dao);
        final AcceptLimitReportResponse response = helper.getAcceptLimitReport(type);

        logger.result(response.getTopics().size());

        return response;
    }

    /**
     * GET /overturnBalance. accountNumber and bic are required. Currency and both dates are
     * optional strings passed on unparsed. extAccount is a primitive boolean.
     */
    @GET
    @Path("/overturnBalance")
    @ServiceMessage(
            message = "Получение оборотно-сальдовой ведомости",
            params = "[Номер_счета={0}, валюта={1}, дата_начала={2}, дата_окончания={3}, признак_внешнего_счета={4}]",
            result = "[Всего записей={0}]"
    )
    public OverturnBalanceReportResponse getOverturnBalanceReport(
            @Context("client_dao") final IJeevesDao dao,
            @Context final ServiceLogger logger,
            @QueryParam("accountNumber")
            @NotNull(message = "Отсутствует обязательный параметр \"Номер счета\"") final String accountNumber,
            @QueryParam("currency") final String currency,
            @QueryParam("bic")
            @NotNull(message = "Отсутствует обязательный параметр \"БИК банка\"") final String bic,
            @QueryParam("beginDate") final String beginDate,
            @QueryParam("endDate") final String endDate,
            @QueryParam("extAccount") final boolean extAccount) throws Exception {

        // These five values fill placeholders {0} to {4} in order. bic is sent to the helper but
        // never logged, so it does not appear in the message.
        logger.params(accountNumber, currency, beginDate, endDate, extAccount);

        final ReportServiceHelper helper = new ReportServiceHelper(dao);
        // The helper takes bic first and accountNumber second, which differs from the order of the
        // query parameters.
        final OverturnBalanceReportResponse response = helper.getOverturnReport(bic, accountNumber, currency, beginDate, endDate, extAccount);
        logger.result(response.getTopics().size());

        return response;
    }

    /**
     * POST /cash_flow. The body is required, but unlike budget_calendar it is not marked Valid, so
     * only the null check is declared for it. The template formats {0} and {1} as dates in
     * dd.MM.yyyy form.
     */
    @POST
    @Path("/cash_flow")
    @ServiceMessage(
            message = "Получение отчета по движению денежных средств",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, ID_бюджета={2}, ID_разрезов={3}, включать_внебюджетные={4}]",
            result = "[количество записей={0}]"
    )
    public CashFlowReportResponse getCashFlowReport(
            @Context("ibank_dao") final IJeevesDao ibankDao,
            @Context("client_dao") final IJeevesDao clientDao,
            @Context final ServiceLogger logger,
            @NotNull(message = "Запрос на отчет по движению денежных средств не может быть пустым") final CashFlowReportRequest request)
            throws SinkerException {

        logger.params(request.getBeginDate(), request.getEndDate(), request.getBudgetId(), request.getSectionIds(), request.isIncludeNonBudget());

        // The helper receives the client DAO at construction and the ibank DAO together with the
        // request.
        final ReportServiceHelper helper = new ReportServiceHelper(clientDao);
        final CashFlowReportResponse response = helper.getCashFlowReport(ibankDao, request);
        // Only detail rows are counted; the header is not included.
        logger.result(response.getDetails().size());

        return response;
    }

    /**
     * GET /notifications. The query parameters are gathered into a NotificationsReportRequest
     * through BeanParam, and the method declares the whole bean as required.
     */
    @GET
    @Path("/notifications")
    @ServiceMessage(
            message = "Статистика по уведомлениям. Получение отчета",
            params = "[дата начала={0}, дата окончания={1}, тип канала={2}]",
            result = "[количество записей={0}]"
    )
    public NotificationsReportResponse getSmsReport(
            @Context("client_dao") final IJeevesDao dao,
            @Context final ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры для получения отчета 'Статистика по уведомлениям'")
            @BeanParam final NotificationsReportRequest request) throws SinkerException, CountersException {
        // The channel type is dereferenced to get its description. A request with no channel type
        // therefore throws here, before the helper is created.
        logger.params(request.getBeginDate(), request.getEndDate(), request.getChannelType().getDescription());

        final ReportServiceHelper helper = new ReportServiceHelper(dao);
        final NotificationsReportResponse response = helper.getNotificationsReport(request);
        logger.result(response.getTopics().size());

        return response;
    }

    /**
     * POST /budget_calendar. It uses the same request type, log template and result count as
     * cash_flow. The body is also marked Valid, and the helper runs its budget-calendar query
     * instead.
     */
    @POST
    @Path("/budget_calendar")
    @ServiceMessage(
            message = "Получение отчета по платежному календарю",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, ID_бюджета={2}, ID_разрезов={3}, включать_внебюджетные={4}]",
            result = "[количество записей={0}]"
    )
    public CashFlowReportResponse getBudgetCalendarReport(@Context("ibank_dao") final IJeevesDao ibankDao,
                                                          @Context("client_dao") final IJeevesDao clientDao,
                                                          @Context final ServiceLogger logger,
                                                          @NotNull(message = "Запрос 'Получение отчета по платежному календарю' не может быть пустым") @Valid final CashFlowReportRequest request)
            throws SinkerException, CountersException {

        logger.params(request.getBeginDate(), request.getEndDate(), request.getBudgetId(), request.getSectionIds(), request.isIncludeNonBudget());

        final ReportServiceHelper helper = new ReportServiceHelper(clientDao);
        final CashFlowReportResponse response = helper.getBudgetCalendarReport(ibankDao, request);
        logger.result(response.getDetails().size());

        return response;
    }

    /**
     * POST /contract. Only the contract id is logged, and the result counts payments. The method
     * declares CountersException but not SinkerException.
     */
    @POST
    @Path("/contract")
    @ServiceMessage(
            message = "Получение отчета по исполнению договора",
            params = "[ID_договора={0}]",
            result = "[Количество записей={0}]"
    )
    public ContractReportResponse getContractReport(@Context("client_dao") final IJeevesDao dao, @Context final ServiceLogger logger,
                                                    @NotNull(message = "Отсутствуют параметры запроса") @Valid final ContractReportRequest request)
            throws CountersException {
        logger.params(request.getContractId());

        final ReportServiceHelper helper = new ReportServiceHelper(dao);
        final ContractReportResponse response = helper.getContractReport(request);
        logger.result(response.getPayments().size());

        return response;
    }

    /**
     * POST /budget_item. Its template has six placeholders; {0} and {1} are formatted as
     * dd.MM.yyyy dates.
     */
    @POST
    @Path("/budget_item")
    @ServiceMessage(
            message = "Получение отчета по статье бюджета",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, " +
                    "ID_бюджета={2}, код_статьи={3}, ID_разреза={4}, тип_операции={5}]",
            result = "[количество бюджетных транзакций={0}]"
    )
    public BudgetItemOperationsReportResponse getBudgetItemOperationsReport(@Context("ibank_dao") final IJeevesDao ibankDao,
                                                                            @Context("client_dao") final IJeevesDao clientDao,
                                                                            @Context final ServiceLogger logger,
                                                                            @NotNull(message = "Отсутствуют параметры запроса") @Valid final BudgetItemOperationsReportRequest request)
            throws CountersException {
        // budgetId and sectionId reach the logger as text. With a MessageFormat-style template, a
        // number such as 12345 in the untyped placeholders {2} and {4} would print grouped as
        // 12,345; as a string it prints 12345.
        logger.params(request.getBeginDate(), request.getEndDate(), String.valueOf(request.getBudgetId()), request.getBudgetCode(),
                String.valueOf(request.getSectionId()), request.getOperType());

        final ReportServiceHelper helper = new ReportServiceHelper(clientDao);
        // This is the only helper call in the service that is given the logger.
        final BudgetItemOperationsReportResponse response = helper.getBudgetItemOperationsReport(ibankDao, request, logger);
        // The logged result is the number of budget operations returned.
        logger.result(response.getOperations().size());

        return response;
    }

}
