/*
 * Builds the REST report responses for acceptance limits, account turnover balances, cash flow,
 * budget calendar, notifications, contracts and budget item operations. Each method creates a
 * fresh loader, passes it the DAO held here together with the request values, and maps the
 * loader's raw output into a typed header plus a list of detail objects. That output may be a
 * resource container, a list of Content rows or AccountSaldo records. The only state shared
 * between calls is the final DAO field, and loaders are made per call, so the methods need no
 * particular call order.
 */
package com.melrinia.sinker.services.impl.report;

import serial.CountersException;

import com.melrinia.pc_banking.engine.AcceptLimitsReportLoader;
import com.melrinia.pc_banking.engine.BalanceLoader;
import com.melrinia.pc_banking.engine.BudgetCalendarReportLoader;
import com.melrinia.pc_banking.engine.BudgetOperationLoader;
import com.melrinia.pc_banking.engine.CashFlowReportLoader;
import com.melrinia.pc_banking.engine.ContractReportLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SmsReportLoader;
import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.report.model.AcceptLimitDetail;
import com.melrinia.sinker.services.impl.report.model.AcceptLimitHeader;
import com.melrinia.sinker.services.impl.report.model.AcceptLimitReportResponse;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsDetail;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsHeader;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportRequest;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportResponse;
import com.melrinia.sinker.services.impl.report.model.CashFlowDetail;
import com.melrinia.sinker.services.impl.report.model.CashFlowHeader;
import com.melrinia.sinker.services.impl.report.model.CashFlowReportRequest;
import com.melrinia.sinker.services.impl.report.model.CashFlowReportResponse;
import com.melrinia.sinker.services.impl.report.model.ContractHeader;
import com.melrinia.sinker.services.impl.report.model.ContractReportRequest;
import com.melrinia.sinker.services.impl.report.model.ContractReportResponse;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportDetail;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportHeader;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportRequest;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportResponse;
import com.melrinia.sinker.services.impl.report.model.OverturnBalanceDetail;
import com.melrinia.sinker.services.impl.report.model.OverturnBalanceHeader;
import com.melrinia.sinker.services.impl.report.model.OverturnBalanceReportResponse;
import com.melrinia.sinker.services.impl.report.model.PaymentDetail;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.NumberUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Package-private, so only code in this package can build it, and it holds no per-request state
 * beyond the DAO.
 */
class ReportServiceHelper {

    /**
     * The DAO handed to every loader. Methods that also take a clientDao argument pass the loader
     * both this field and that argument, so two DAOs can be in play at once.
     */
    private final IJeevesDao clientDao;

    ReportServiceHelper(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    /**
     * Normalises a limit name to the doc-type form read by LimitDocType.fromDocType. For example,
     * "payment" becomes "doc/payment", while "doc/payment" and the COMMON doc type pass through
     * unchanged. The limit must not be null, because startsWith is called on it.
     */
    private LimitDocType getLimitDocType(String limit) {

        if (!LimitDocType.COMMON.getDocType().equals(limit) && !limit.startsWith("doc/")) {
            limit = "doc/" + limit;
        }

        return LimitDocType.fromDocType(limit);
    }

    /**
     * Builds one detail row per AcceptLimitType constant from the limit, fact and balance maps the
     * loader returns. The header carries only the formatted report date.
     */
    AcceptLimitReportResponse getAcceptLimitReport(String limit) throws SinkerException {

        LimitDocType limitDocType = getLimitDocType(limit);

        AcceptLimitsReportLoader reportLoader = new AcceptLimitsReportLoader();
        AcceptLimitResourceContainer reportData = reportLoader.getReportData(clientDao, limitDocType);
        AcceptLimitHeader header = new AcceptLimitHeader(DateUtils.formatDate(reportData.getReportDate()));

        Map<AcceptLimitType, BigDecimal> limits = reportData.getLimits();
        Map<AcceptLimitType, BigDecimal> facts = reportData.getFacts();
        Map<AcceptLimitType, BigDecimal> balances = reportData.getBalance();
        List<AcceptLimitDetail> details = new ArrayList<>();
        NumberFormat nf = NumberUtils.getFormat();

        // Iterating the enum rather than the limits map makes every type appear, in declaration
        // order, even when the loader has no entry for it. A missing limit reaches formatSum as
        // null.
        for (AcceptLimitType type : AcceptLimitType.values()) {
            AcceptLimitDetail detail = new AcceptLimitDetail();
            detail.setAcceptLimitType(type);
            BigDecimal sumLimit = limits.get(type);
            detail.setSumLimit(reportLoader.formatSum(nf, sumLimit));
            // SINGLE_PAY rows get only the limit, so their fact, remains and balance keep the
            // empty-string defaults from AcceptLimitDetail.
            if (type != AcceptLimitType.SINGLE_PAY) {
                // A type with no recorded usage counts as zero spent, so its remains are still
                // computed, against zero.
                BigDecimal sumFact = (facts.get(type) != null) ? facts.get(type) : BigDecimal.ZERO;
                detail.setSumFact(reportLoader.formatSum(nf, sumFact));
                BigDecimal sumRemains = reportLoader.getRemains(sumLimit, sumFact, null);
                detail.setSumRemains(reportLoader.formatSum(nf, sumRemains));
                // Unlike the fact, a missing balance is shown as an empty string rather than a
                // formatted zero.
                String sumBalance = (balances.get(type) != null) ? reportLoader.formatSum(nf, balances.get(type)) : "";
                detail.setSumBalance(sumBalance);
            }
            details.add(detail);
        }

        return new AcceptLimitReportResponse(header, details);
    }

    /**
     * Account info is selected first, then saldos are loaded for those accounts over the period.
     * The response gets one detail per saldo plus a header computed from all of them.
     */
    OverturnBalanceReportResponse getOverturnReport(String accountId, String branchId, String currencyId, String beginDate, String endDate, boolean onlyOpenedAccount) throws Exception {

        // Проверяем параметры
        if (StringUtils.isEmpty(beginDate)) beginDate = null;
        // An empty or null end date is replaced with today's date formatted as a string, so the
        // loaders always get an upper bound. The begin date, by contrast, is turned into null when
        // empty.
        if (StringUtils.isEmpty(endDate)) endDate = DateUtils.formatDate(new Date());

        // Собирем информацию по счетам
        BalanceLoader reportLoader = new BalanceLoader();
        // beginDate and onlyOpenedAccount narrow which accounts are chosen. The resulting AccInfo
        // is reused both for loading saldos and for building each detail row.
        BalanceLoader.AccInfo accInfo = reportLoader.getAccInfo(clientDao, accountId, branchId, currencyId, beginDate, onlyOpenedAccount);
        AccountSaldo[] mVectSaldo = reportLoader.getAccountSaldos(clientDao, accInfo, beginDate, endDate);

        // Формируем ответ
        OverturnBalanceHeader header = new OverturnBalanceHeader(reportLoader, mVectSaldo, beginDate, endDate);
        List<OverturnBalanceDetail> details = new ArrayList<>();
        for (AccountSaldo as : mVectSaldo) {
            details.add(new OverturnBalanceDetail(as, reportLoader, accInfo));
        }

        return new OverturnBalanceReportResponse(header, details);
    }

    /**
     * Checks the date order, then asks the loader for the "cash_flow_report" data and maps its
     * header and rows. The clientDao parameter shadows the field, so the loader receives
     * this.clientDao and the caller's DAO as separate arguments.
     */
    CashFlowReportResponse getCashFlowReport(IJeevesDao clientDao, CashFlowReportRequest request) throws SinkerException {

        // The order check runs only when both dates are given. For example, begin 10 March and end
        // 5 March fails with code 4, while a missing date skips the check. This exception is
        // thrown before the try block, so it is not wrapped again.
        if (request.getBeginDate() != null && request.getEndDate() != null) {
            if (request.getEndDate().before(request.getBeginDate())) {
                throw new SinkerException(4,
                    "Дата окончания интервала для получения отчета по движению денежных средств ранее даты начала интервала");
            }
        }

        // Any failure inside this block, including a null sectionIds list when it is converted to
        // an array, surfaces as SinkerException code 4 with the cause attached.
        try {
            // The loader takes the non-budget flag as the string "1" when set and as null
            // otherwise.
            String includeNonBudget = (request.isIncludeNonBudget()) ? "1" : null;
            CashFlowReportLoader reportLoader = new CashFlowReportLoader();
            Long[] sectionIds = request.getSectionIds().toArray(new Long[]{});

            CashFlowResourceContainer container = reportLoader.makeReport(
                "cash_flow_report", this.clientDao, clientDao, request.getBudgetId(),
                includeNonBudget, sectionIds, request.getBeginDate(), request.getEndDate());

            CashFlowHeader header = new CashFlowHeader(container.getHeader());
            List<CashFlowDetail> details = container.getDetails()
                .stream()
                .map(CashFlowDetail::new)
                .collect(Collectors.toList());

            return new CashFlowReportResponse(header, details);
        } catch (Exception e) {
            throw new SinkerException(
                4,
                "Ошибка при получении отчета по движению денежных средств", e);
        }
    }

    /**
     * Resolves the period, loads notification rows for it, and returns them with a header built
     * from the same parameter map.
     */
    NotificationsReportResponse getNotificationsReport(NotificationsReportRequest request) throws SinkerException, CountersException {

        // This map receives the formatted period and is then passed, as the same instance, to the
        // loader and to the header. Any entries the loader adds therefore also reach the header.
        HashMap<String, String> map = new HashMap<>();
        String beginStr = request.getBeginDate();
        // Without a begin date, the period starts at the current date truncated by
        // DateUtils.truncateMonth.
        Date beginDate = (beginStr == null || beginStr.isEmpty()) ? DateUtils.truncateMonth(new Date()) : DateUtils.parseDate(beginStr);
        String endStr = request.getEndDate();
        // Without an end date the period ends now. A supplied end date is moved to the end of that
        // day by getEndOfDay, so the whole day is included.
        Date endDate = (endStr == null || endStr.isEmpty()) ? new Date() : DateUtils.getEndOfDay(DateUtils.parseDate(endStr));
        map.put("BEGIN_DATE", DateUtils.formatDate(beginDate));
        map.put("END_DATE", DateUtils.formatDate(endDate));
        SmsReportLoader reportLoader = new SmsReportLoader();
        // The channel is passed as its numeric code in string form and the report type in lower
        // case, so getReportType must not return null.
        List<Content> contentList = reportLoader.loadItems(clientDao,
            beginDate,
            endDate,
            String.valueOf(request.getChannelType().getCode()),
            request.getMessageType(),
            request.getReportType().toLowerCase(),
            "",
            map
        );

        List<NotificationsReportDetail> details = contentList.stream()
            .map(NotificationsReportDetail::new)
            .collect(Collectors.toList());

        return new NotificationsReportResponse(new NotificationsReportHeader(map), details);
    }

    /**
     * Follows the same flow as getCashFlowReport, but for the "budget_calendar" report. It does
     * not check that the end date follows the begin date, and loader exceptions propagate
     * unwrapped. The result reuses the cash flow response, header and detail types.
     */
    CashFlowReportResponse getBudgetCalendarReport(IJeevesDao clientDao, CashFlowReportRequest request) throws SinkerException, CountersException {

        String includeNonBudget = (request.isIncludeNonBudget()) ? "1" : null;
        BudgetCalendarReportLoader reportLoader = new BudgetCalendarReportLoader();

        Long[] sectionIds = request.getSectionIds().toArray(new Long[]{});

        CashFlowResourceContainer container = reportLoader.makeReport(
            "budget_calendar", this.clientDao, clientDao, request.getBudgetId(),
            includeNonBudget, sectionIds, request.getBeginDate(), request.getEndDate());

        CashFlowHeader header = new CashFlowHeader(container.getHeader());
        List<CashFlowDetail> details = container.getDetails()
            .stream()
            .map(CashFlowDetail::new)
            .collect(Collectors.toList());

        return new CashFlowReportResponse(header, details);
    }

    /**
     * Loads the "contract_report" rows for one contract id and turns each Content row into a
     * PaymentDetail. The header is copied from the loader's response header.
     */
    ContractReportResponse getContractReport(ContractReportRequest request) throws CountersException {
        ContractReportLoader reportLoader = new ContractReportLoader();
        ListResponse<Content> response = reportLoader.createResponseList(
            this.clientDao, request.getContractId(), "contract_report");

        ContractHeader header = new ContractHeader(response.getHeader());
        List<PaymentDetail> details = response.getContent()
            .stream()
            .map(PaymentDetail::new)
            .collect(Collectors.toList());

        return new ContractReportResponse(header, details);
    }

    /**
     * Passes an empty Content to the loader together with both DAOs and the logger. The same
     * instance is then read into BudgetItemOperationsHeader, so the header holds whatever the
     * loader put into it.
     */
    BudgetItemOperationsReportResponse getBudgetItemOperationsReport(IJeevesDao clientDao, BudgetItemOperationsReportRequest request, ServiceLogger logger) throws CountersException {
        Content header = new Content();
        BudgetOperationLoader reportLoader = new BudgetOperationLoader();
        List<Content> contentList = reportLoader.getOperations(request, this.clientDao, clientDao, header, logger);
        List<BudgetItemOperationsDetail> details = contentList.stream()
            .map(BudgetItemOperationsDetail::new)
            .collect(Collectors.toList());

        return new BudgetItemOperationsReportResponse(new BudgetItemOperationsHeader(header), details);
    }
}
