/*
 * Answers a request for one budget's operations over a period. It checks the request parameters,
 * clamps the requested dates to the budget's own period, feeds the values into a SearchCriteria
 * for a BudgetExpenseReport over the client database, and returns a BudgetOperationBundle. The
 * bundle's parameters hold header totals and its operations hold the rows. With BUDGET_CODE given,
 * SECTION_ID is required, and the loader reads one budget item's limit and expenses and keeps only
 * executed or on-execute documents. Without it, OPER_TYPE is required, the total is a plain sum
 * and no limit exists. Each row then gets a running expense, its percent of the limit and a
 * recipient bank name.
 */
package com.melrinia.sinker;

import com.melrinia.ui.BudgetExpenseReport;
import com.melrinia.ui.BudgetLookup;
import com.melrinia.document.DefaultContent;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.SearchCriteria;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class BudgetOperationLoader2 implements RequestHandler
{
    public static final String BUDGET_ITEM_EXTRACT_TYPE = "doc/budget_item_extract";

    /**
     * Request parameter names; BDATE and EDATE are also written back as output field names holding
     * the clamped dates.
     */
    public static final String BUDGET_ID_PARAM = "BUDGET_ID";
    public static final String OPER_TYPE_PARAM = "OPER_TYPE";
    public static final String BUDGET_CODE_PARAM = "BUDGET_CODE";
    public static final String SECTION_ID_PARAM = "SECTION_ID";
    public static final String BDATE_PARAM = "BDATE";
    public static final String EDATE_PARAM = "EDATE";
    public static final String ACCOUNTS_PARAM = "ACCOUNTS";
    public static final String BICS_PARAM = "BICS";
    public static final String TYPE_PARAM = "TYPE";

    public boolean usesClientDb()
    {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException
    {
        Properties params = request.parameters;
        String budgetIdParam = params.getProperty(BUDGET_ID_PARAM);
        // Blank means null or whitespace only; a non-numeric id passes this check and makes new
        // Long throw NumberFormatException, which is not turned into a ServiceException because it
        // happens before the try block.
        if (isBlank(budgetIdParam)) {
            throw new ServiceException(4,
                Messages.getMessage("ParamNotFound", BUDGET_ID_PARAM));
        }
        Long budgetId = new Long(budgetIdParam);
        String operTypeParam = params.getProperty(OPER_TYPE_PARAM);
        Long sectionId;
        String code;
        String budgetCodeParam = params.getProperty(BUDGET_CODE_PARAM);
        // Without a budget code the operation type is mandatory and code and section id stay null;
        // with a code the section id is mandatory and the operation type is optional.
        if (isBlank(budgetCodeParam)) {
            if (isBlank(operTypeParam)) {
                throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", OPER_TYPE_PARAM));
            }
            code = null;
            sectionId = null;
        }
        else {
            code = budgetCodeParam;
            String sectionIdParam = params.getProperty(SECTION_ID_PARAM);
            if (isBlank(sectionIdParam)) {
                throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", SECTION_ID_PARAM));
            }
            sectionId = new Long(sectionIdParam);
        }
        // One formatter parses incoming dates and the budget's stored dates and formats the output
        // dates, so all use day.month.year text; it is created per call, so no other thread shares
        // this SimpleDateFormat.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date beginDate = parseDateParam(params.getProperty(BDATE_PARAM), sdf, BDATE_PARAM);
        Date endDate = parseDateParam(params.getProperty(EDATE_PARAM), sdf, EDATE_PARAM);
        String accountsParam = params.getProperty(ACCOUNTS_PARAM);
        // Semicolon-separated lists; a blank value yields null rather than an empty array.
        String[] accountsList = isBlank(accountsParam) ? null : accountsParam.split(";");
        String bicsParam = params.getProperty(BICS_PARAM);
        String[] bicsList = isBlank(bicsParam) ? null : bicsParam.split(";");

        DatabaseSession clientDb = (DatabaseSession)params.get("$client_db");
        try {
            DefaultContent budget = BudgetLookup.findByExternalId(clientDb, budgetId).toDefaultContentWithNames();
            Date budgetBeginDate, budgetEndDate;
            try {
                // The budget's BEGIN_DATE and END_DATE text must parse with the same pattern; a
                // failure becomes a RuntimeException, which the outer catch turns into a
                // ServiceException.
                budgetBeginDate = sdf.parse(budget.getValue("BEGIN_DATE"));
                budgetEndDate = sdf.parse(budget.getValue("END_DATE"));
            }
            catch (ParseException e) {
                throw new RuntimeException(e.getMessage());
            }
            // keep the requested period within the budget's period
            if (null == beginDate || beginDate.before(budgetBeginDate)) {
                beginDate = budgetBeginDate;
            }
            // A missing date takes the budget bound, so with neither BDATE nor EDATE the whole
            // budget period is used.
            if (null == endDate || endDate.after(budgetEndDate)) {
                endDate = budgetEndDate;
            }
            BudgetOperationBundle bundle = new BudgetOperationBundle();
            String docType = params.getProperty(TYPE_PARAM);
            bundle.parameters = new KeyValueContent(docType);
            // The TYPE parameter names the header content and is also copied into its CT field.
            bundle.parameters.putField("CT", docType);
            String bdate = sdf.format(beginDate);
            String edate = sdf.format(endDate);
            // True when a budget code was given; this flag picks both the item-limit branch below
            // and the status filter.
            boolean bFewBudgets = code != null;
            SearchCriteria searchCriteria = new SearchCriteria();
            // Values travel in the SearchCriteria fields as set here: budget id through
            // setDateFrom, section id through setDateTo, account and BIC lists as column names and
            // keys, clamped dates as text in the title and number filters, code as executor and
            // operation type as subject.
            searchCriteria.setDateFrom(budgetId);
            searchCriteria.setColumnNames(accountsList);
            searchCriteria.setColumnKeys(bicsList);
            searchCriteria.setTitleFilter(bdate);
            searchCriteria.setNumberFilter(edate);            
            searchCriteria.setExecutor(code);
            searchCriteria.setSubject(operTypeParam);
            searchCriteria.setDateTo(sectionId);
            // Statuses are limited to EXECUTED and ON_EXECUTE only in the budget-code branch;
            // otherwise null is passed.
            searchCriteria.setStatuses(bFewBudgets ? new DocumentStatus[] {DocumentStatus.EXECUTED, DocumentStatus.ON_EXECUTE} : null);
            BudgetExpenseReport expenseReport = new BudgetExpenseReport(clientDb, searchCriteria);
            bundle.parameters.putField("BUDGET_BEGIN_DATE", sdf.format(budgetBeginDate));
            bundle.parameters.putField("BUDGET_END_DATE", sdf.format(budgetEndDate));
            bundle.parameters.putField(BDATE_PARAM, bdate);
            bundle.parameters.putField(EDATE_PARAM, edate);
            bundle.parameters.putField("BUDGET_NAME", budget.getValue("BUDGET_NAME"));
            BigDecimal limit = null;
            BigDecimal totalExpense = BigDecimal.ZERO;
            String percent = "";
            if (bFewBudgets) {
                BudgetItemInfo itemInfo = expenseReport.findBudgetItem();
                // Item content slots used here: 2 is the description, 3 the limit, and 4 plus 5
                // make up the total expense.
                limit = (BigDecimal)itemInfo.content[3];
                totalExpense = ((BigDecimal)itemInfo.content[4])
                    .add((BigDecimal)itemInfo.content[5]);
                bundle.parameters.putField("ITEM_DESC", (String)itemInfo.content[2]);
            }
            else {
                // Without a code there is no limit, so TOTAL_PERCENT and every row's PERCENT stay
                // empty strings.
                totalExpense = expenseReport.sumAmounts();
            }
            // A null or zero limit skips LIMIT and the percent, which also avoids dividing by
            // zero. divide(limit, 5) keeps the dividend's scale and rounds half-down (mode 5):
            // total 250.00 against limit 1000.00 gives 25000.00 / 1000.00 = 25.00.
            if (null  != limit && limit.compareTo(BigDecimal.ZERO) != 0) {
                bundle.parameters.putField("LIMIT", limit.toString());
                percent = totalExpense.multiply(new BigDecimal(100)).divide(limit, 5).toString();
            }
            bundle.parameters.putField("TOTAL_EXPENSE", totalExpense.toString());
            bundle.parameters.putField("TOTAL_PERCENT", percent);
            Vector items = expenseReport.collectItems();
            BigDecimal sumExpense = BigDecimal.ZERO;
            // Per-request cache of BIC to bank name; a BIC not found is cached as an empty string,
            // so each distinct BIC hits the bank reference at most once.
            Map bankNames = new HashMap();
            for (Iterator iter = items.iterator(); iter.hasNext(); ) {
                KeyValueContent operation = (KeyValueContent)iter.next();
                // Rows are processed in report order, so each row's EXPENSE is the cumulative sum
                // up to and including that row.
                sumExpense = accumulateExpense(operation, sumExpense, limit);
                String bic = operation.getString("RECIPIENT_BANK_BIC");
                String bankName = (String)bankNames.get(bic);
                if (null == bankName) {
                    bankName = lookupBankName(bic);
                    bankNames.put(bic, bankName);
                }
                operation.setField("RECIPIENT_BANK_NAME", bankName);
                SinkerServer.logMessage("BudgetOperationLoader: " + operation);
            }
            bundle.operations = items;
            return new Response(request.queryName, bundle, "list");
        }
        catch( Exception e ) {
            // Any failure inside the lookup, including the rethrown parse error and a non-numeric
            // AMOUNT, is logged and reported as CanNotGetBudgetOperation.
            SinkerServer.logError("BudgetOperationLoader: " + Messages.getMessage("CanNotGetBudgetOperation"), e);
            throw new ServiceException(4,
                Messages.getMessage("CanNotGetBudgetOperation"), e);
        }
    }

    /**
     * Turns an optional date parameter into a Date: blank gives null, so the caller falls back to
     * the budget bound, and text that does not parse raises InvalidParam with the parameter name
     * and the raw value.
     */
    private Date parseDateParam(String dateParam, SimpleDateFormat sdf, String paramName) throws ServiceException
    {
        Date bdate = null;
        String dateString = dateParam;
        if (!isBlank(dateString)) {
            try{
                bdate = sdf.parse(dateString);
            }
            catch (ParseException e) {
                throw new ServiceException(4,
                    Messages.getMessage("InvalidParam", paramName, dateString));
            }
        }
        return bdate;
    }

    /**
     * Looks a BIC up in the server's bank reference database, not the client database, and returns
     * the name of the first RussianSWIFTInfo match; no match or a ChainedException yields an empty
     * string, the latter after a log message.
     */
    private String lookupBankName(String bic)
    {
        String bankName = "";
        DatabaseSession ibankDb = SinkerServer.getIbankDb();
        try {
            ObjectQuery query = new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}", bic);
            SortableObjectSet banks = ibankDb.query(query);
            if (banks.size() > 0) {
                bankName = ((RussianSWIFTInfo)banks.getObject(0)).name;
            }
        }
        catch (ChainedException e){
            SinkerServer.logMessage("The bank with bic" + bic + " is not found in reference.");
        }
        return bankName;
    }

    /**
     * Adds the row's AMOUNT to the running total, writes the new total into EXPENSE and its
     * percent of budgetAmount into PERCENT, and returns the total for the next row. With limit
     * 1000 and amounts 100 then 50, the rows get EXPENSE 100 and 150 and PERCENT 10 and 15; a null
     * or zero budgetAmount leaves PERCENT empty.
     */
    private BigDecimal accumulateExpense(KeyValueContent operation, BigDecimal sumExpense, BigDecimal budgetAmount)
    {
        BigDecimal expense = sumExpense.add(new BigDecimal(operation.getString("AMOUNT")));
        String percent = "";
        if (null != budgetAmount && budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            percent = expense.multiply(new BigDecimal(100)).divide(budgetAmount, 5).toString();
        }
        operation.setField("EXPENSE", expense.toString());
        operation.setField("PERCENT", percent);
        sumExpense = expense;
        return sumExpense;
    }

    private boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }
}
