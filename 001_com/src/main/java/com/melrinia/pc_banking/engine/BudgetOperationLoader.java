/*
 * Answers a read-only request for the payment operations booked against one budget item, or
 * against payments with no budget code, as a list of rows plus a summary header. invoke reads and
 * checks the string parameters, packs them into a report request and passes it to getOperations,
 * along with two DAOs taken from the request parameters. getOperations narrows the date range to
 * the budget's own period and builds an extract filter. It fills the header with totals and
 * percentages, then walks the extracted rows, adding a running expense and the recipient bank's
 * name to each.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.budget.BudgetExtractReport;
import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.report.model.BudgetItemBicAccounts;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class BudgetOperationLoader implements RequestHandler {

    public static final String BUDGET_ITEM_EXTRACT = "doc/budget_item_extract";

    public static final String BUDGET_ID = "BUDGET_ID";
    public static final String OPER_TYPE = "OPER_TYPE";
    public static final String BUDGET_CODE = "BUDGET_CODE";
    public static final String SECTION_ID = "SECTION_ID";
    public static final String BEGIN_DATE = "BDATE";
    public static final String END_DATE = "EDATE";
    public static final String ACCOUNTS = "ACCOUNTS";
    public static final String BICS = "BICS";
    public static final String TYPE = "TYPE";


    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam rp = request.param;

        String sbudgetId = rp.getProperty(BUDGET_ID);

        // BUDGET_ID is mandatory, and isEmpty treats a blank or whitespace-only value as missing.
        // Non-numeric text makes new Long throw NumberFormatException before the try block, so
        // that error is not wrapped as code 4.
        if (isEmpty(sbudgetId))
            throw new SinkerException(4, Messages.get("ParamNotFound", BUDGET_ID));
        Long budgetId = new Long(sbudgetId);

        String operType = rp.getProperty(OPER_TYPE);
        String budgetCode = rp.getProperty(BUDGET_CODE);
        Long sectionId;
        // There are two modes. Without a budget code, OPER_TYPE is required and the section stays
        // null. With a budget code, SECTION_ID is required instead.
        if (isEmpty(budgetCode)) {
            if (isEmpty(operType))
                throw new SinkerException(4, Messages.get("ParamNotFound", OPER_TYPE));
            // Turns a whitespace-only code into null, because getOperations picks its mode by
            // testing budgetCode for null.
            budgetCode = null;
            sectionId = null;
        } else {
            String ssectionId = rp.getProperty(SECTION_ID);

            if (isEmpty(ssectionId))
                throw new SinkerException(4, Messages.get("ParamNotFound", SECTION_ID));
            sectionId = new Long(ssectionId);
        }

        String bdate = rp.getProperty(BEGIN_DATE);
        // Blank dates stay null, so getOperations falls back to the budget's own begin or end
        // date.
        Date beginDate = isEmpty(bdate)? null : DateUtils.parseDate(bdate, Messages.get("InvalidParam", BEGIN_DATE, bdate));
        String edate = rp.getProperty(END_DATE);
        Date endDate = isEmpty(edate)? null : DateUtils.parseDate(edate, Messages.get("InvalidParam", END_DATE, edate));

        String saccounts = rp.getProperty(ACCOUNTS);
        // Both lists are semicolon-separated, for example "A;B" gives ["A","B"]. A blank value
        // gives null.
        String[] accounts = isEmpty(saccounts)? null : saccounts.split(";");
        String sbics = rp.getProperty(BICS);
        String[] bics = isEmpty(sbics)? null : sbics.split(";");

        // The client DAO serves the budget and extract queries. The second DAO is used only for
        // bank directory lookups in getBankName.
        IJeevesDao dao = (IJeevesDao)rp.get("$client_dao");
        IJeevesDao iBankDao = (IJeevesDao) rp.get("$ibank_dao");

        String type = rp.getProperty(TYPE);

        BudgetItemOperationsReportRequest req = new BudgetItemOperationsReportRequest();
        req.setBudgetId(budgetId);
        req.setOperType(operType);
        req.setBudgetCode(budgetCode);
        req.setSectionId(sectionId);
        req.setBeginDate(beginDate);
        req.setEndDate(endDate);
        List<BudgetItemBicAccounts> budgetItemBicAccounts = new ArrayList<>();
        // Each BIC gets its own entry, but the whole account list is attached to the first entry
        // only. For example, BICS "X;Y" and ACCOUNTS "1;2" give X with [1,2] and Y with no
        // accounts. getOperations flattens all accounts back into one array, so this pairing does
        // not change the filter. Accounts sent without any BICS are dropped.
        if (bics != null) {
            for (String bic : bics) {
                BudgetItemBicAccounts  bicAccounts = new BudgetItemBicAccounts();
                bicAccounts.setBic(bic);
                budgetItemBicAccounts.add(bicAccounts);
            }
            if(accounts != null) {
                budgetItemBicAccounts.get(0).setAccounts(
                        Arrays.
                                stream(accounts).
                                collect(Collectors.toList()));
            } ;
        }
        req.setBicAccounts(budgetItemBicAccounts);

        // Any exception from getOperations, including CountersException and runtime errors, is
        // logged and rethrown as a code 4 SinkerException.
        try {

            Content header = new Content();
            // The header starts with TYPE under CT, and getOperations adds the budget and total
            // fields to this same object.
            header.put("CT", type);

            ListResponse result = new ListResponse();
            List<Content> content = getOperations(req, dao, iBankDao, header, null);
            result.setResponseType(ResponseType.list);
            result.setContent(content);
            result.setHeader(header);

            return new Response(request.uid, result, "list");
        } catch (Exception e) {
            Handler.writeLog("BudgetOperationLoader: " + Messages.get("CanNotGetBudgetOperation"), e);
            throw new SinkerException(4, Messages.get("CanNotGetBudgetOperation"), e);
        }
    }

    /**
     * Mutates the header it is given as well as returning rows. log may be null, in which case
     * messages go to Handler.writeLog.
     */
    public List<Content> getOperations(BudgetItemOperationsReportRequest request, IJeevesDao dao, IJeevesDao iBankDao,
                                       Content header, ServiceLogger log) throws CountersException {
        BudgetInfo budgetInfo = BudgetUtils.findBudgetInfo(dao, request.getBudgetId());
        Date budgetBeginDate = (Date) budgetInfo.getValue("BEGIN_DATE");
        Date budgetEndDate = (Date) budgetInfo.getValue("END_DATE");
        Date beginDate = request.getBeginDate();
        // The requested range is clamped to the budget period: a null or earlier begin becomes the
        // budget begin, and a null or later end becomes the budget end. A begin that ends up after
        // the end is not rejected here.
        if (beginDate == null || beginDate.before(budgetBeginDate)) beginDate = budgetBeginDate;
        Date endDate = request.getEndDate();
        if (endDate == null || endDate.after(budgetEndDate)) endDate = budgetEndDate;
        String bdate = DateUtils.formatDate(beginDate);
        String edate = DateUtils.formatDate(endDate);
        String budgetCode = request.getBudgetCode();
        boolean budgetCodeDefined = (budgetCode != null);
        String[] bics = null;
        String[] accounts = null;

        // BICs and accounts are flattened into plain arrays, and entries with null accounts are
        // skipped. An empty or null list leaves both arrays null.
        if(request.getBicAccounts() != null && !request.getBicAccounts().isEmpty()) {
            bics = request.getBicAccounts().stream().map(BudgetItemBicAccounts::getBic).toArray(String[]::new);

            accounts = request.getBicAccounts().stream().map(BudgetItemBicAccounts::getAccounts).
                filter(Objects::nonNull).flatMap(Collection::stream).toArray(String[]::new);

        }
        BudgetExtractReport.BudgetExtractFilter filter = new BudgetExtractReport.BudgetExtractFilter();
        filter.setBudgetId(request.getBudgetId());

        filter.setAccounts(accounts);
        filter.setBics(bics);

        filter.setBdate(bdate);
        filter.setEdate(edate);
        filter.setBudgetCode(budgetCode);
        filter.setOperType(request.getOperType());
        // для внебюджетного кода секцию не передаем
        filter.setSectionId(request.getSectionId());
        // для бюджетного кода БК ставим фильтр по статусам
        filter.setStates(budgetCodeDefined ? new Status[]{
            Status.EXECUTED, Status.ON_EXECUTE} : null);
        BudgetExtractReport report = new BudgetExtractReport(dao, filter);

        // общие параметры для шапки
        header.put("BUDGET_BEGIN_DATE", DateUtils.formatDate(budgetBeginDate));
        header.put("BUDGET_END_DATE", DateUtils.formatDate(budgetEndDate));
        header.put(BEGIN_DATE, bdate);
        header.put(END_DATE, edate);
        header.put("BUDGET_NAME", budgetInfo.getStringValue("BUDGET_NAME"));

        // расчитываем общий лимит и сумму расходов
        BigDecimal totalLimit = null;
        BigDecimal totalExpense = null;
        // In BudgetItemInfo.content, index 2 holds the item description, 3 the limit, 4 the
        // executed amount and 5 the amount still in processing. The expense counts both executed
        // and in-processing amounts.
        if (budgetCodeDefined) {
            BudgetItemInfo bii = report.getBudgetItemInfo();
            totalLimit = (BigDecimal) bii.content[3];
            BigDecimal totalExecuted = (BigDecimal) bii.content[4];
            BigDecimal totalOnProcessing = (BigDecimal) bii.content[5];
            totalExpense = totalExecuted.add(totalOnProcessing);
            // наименование кода БК пихаем в шапку
            header.put("ITEM_DESC", (String) bii.content[2]);
        } else {
            // запрашиваем сумму расходов без кода БК
            totalExpense = report.loadUndefCodeExpenseAmount();
        }
        String totalPercent = "";
        // A zero or absent limit skips the percentage, which avoids a division by zero. LIMIT is
        // then left out of the header and TOTAL_PERCENT is empty. Otherwise the percentage keeps
        // the scale of expense × 100, for example 333.33 × 100 / 1000.00 = 33.333, which is
        // rounded half-down to 33.33.
        if (totalLimit != null && totalLimit.compareTo(BigDecimal.ZERO) != 0) {
            header.put("LIMIT", totalLimit.toString());
            totalPercent = totalExpense.multiply(new BigDecimal(100)).divide(totalLimit, BigDecimal.ROUND_HALF_DOWN).toString();
        }
        header.put("TOTAL_EXPENSE", totalExpense.toString());
        header.put("TOTAL_PERCENT", totalPercent);

        // Rows are processed in report order, and each row's EXPENSE is the cumulative sum so far.
        // For example, amounts 100 and 50 give EXPENSE 100 and then 150.
        List<Content> content = report.list();
        BigDecimal expense = BigDecimal.ZERO;
        Map<String,String> bankNameByBic = new HashMap<>();
        for (Content cont : content) {
            expense = calculateExpense(cont, expense, totalLimit);

            // обогащаем наименованием банка контрагента из справочника.
            String recipientBic = cont.get("RECIPIENT_BANK_BIC");
            // The map caches one directory lookup per BIC for this call. An empty name from a
            // failed lookup is cached too, so an unknown BIC is looked up only once.
            String recipientBankName = bankNameByBic.get(recipientBic);
            if (recipientBankName == null) {
                recipientBankName = getBankName(iBankDao, recipientBic, log);
                bankNameByBic.put(recipientBic, recipientBankName);
            }
            cont.put("RECIPIENT_BANK_NAME", recipientBankName);
            // Every enriched row is logged, so large reports produce one log line per operation.
            if (log != null)
                log.message("BudgetOperationLoader: {0}", cont);
            else
                Handler.writeLog("BudgetOperationLoader: " + cont);
        }
        return content;
    }

    private BigDecimal calculateExpense(Content cont, BigDecimal prevExpense, BigDecimal totalLimit) {
        // AMOUNT must be numeric text; a missing or malformed value makes new BigDecimal throw,
        // which aborts the whole report.
        BigDecimal amount = new BigDecimal(cont.get("AMOUNT"));
        BigDecimal expense = prevExpense.add(amount);
        // расчитываем процент исполнения
        String percent = "";
        // Uses the same zero-limit guard and half-down rounding as the total percentage in
        // getOperations, so row and header percentages agree in form.
        if (totalLimit != null && totalLimit.compareTo(BigDecimal.ZERO) != 0) {
            percent = expense.multiply(new BigDecimal(100)).divide(totalLimit, BigDecimal.ROUND_HALF_DOWN).toString();
        }
        cont.put("EXPENSE", expense.toString());
        cont.put("PERCENT", percent);

        return expense;
    }

    /**
     * Returns an empty string when the BIC is absent or the lookup throws CountersException. The
     * failure is only logged, so one unknown bank does not fail the report.
     */
    private String getBankName(IJeevesDao iBankDao, String bic, ServiceLogger log) {
        String name = "";
        try {
            RussianSWIFTInfo rinfo = iBankDao.loadRussianSwiftInfo(bic);
            if (rinfo == null)
                name = "";
            else
                name = rinfo.name;
        } catch (CountersException e) {
            if (log != null)
                log.message("Банк с БИК'ом {0} не найден в справочнике.", bic);
            else
                Handler.writeLog("Банк с БИК'ом " + bic + " не найден в справочнике.");
        }
        return name;
    }

    private boolean isEmpty(String param) {
        // Whitespace-only values count as empty, so a parameter such as "  " is handled as if it
        // were missing.
        return param == null || param.trim().length() == 0;
    }
}
