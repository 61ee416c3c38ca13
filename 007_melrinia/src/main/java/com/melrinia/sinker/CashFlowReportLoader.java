/*
 * Builds a cash-flow report for one budget: it validates the request parameters and clips the
 * requested period to the budget's own period. It then sums the opening and closing balances of
 * every account linked to the budget, and turns each budget item of the chosen code sections into
 * a row with its limit, its executed expenses and the deviation between them. Header values go
 * into the bundle's parameters and the rows into its operations, and the bundle is returned as a
 * "list" response. The number and date formats, and the bank BIC list cached on first use, live in
 * instance fields and are shared by every request this loader handles.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DocumentStatus;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.DateRangeFilter;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DocumentData;
import com.melrinia.ui.BudgetLookup;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.PersistentDocument;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CashFlowReportLoader
  implements RequestHandler
{
  public static final String REPORT_TYPE_CASH_FLOW = "cash_flow";
  public static final String PARAM_BUDGET_ID = "BUDGET_ID";
  public static final String PARAM_SECTION_IDS = "SECTION_IDS";
  public static final String PARAM_INCLUDE_NON_BUDGET = "INCLUDE_NON_BUDGET";
  public static final String PARAM_BDATE = "BDATE";
  public static final String PARAM_EDATE = "EDATE";
  public static final String PARAM_TYPE = "TYPE";
  private static final String FIELD_BUDGET_NAME = "BUDGET_NAME";
  private static final String FIELD_BDATE = "BDATE";
  private static final String FIELD_EDATE = "EDATE";
  private static final String FIELD_IN_SALDO = "IN_SALDO";
  private static final String FIELD_OUT_SALDO = "OUT_SALDO";
  private static final String FIELD_BUDGET_CODES_REF_NAME = "BUDGET_CODES_REF_NAME";
  private static final String FIELD_BUDGET_BEGIN_DATE = "BUDGET_BEGIN_DATE";
  private static final String FIELD_BUDGET_END_DATE = "BUDGET_END_DATE";
  private static final String FIELD_CODE = "CODE";
  private static final String FIELD_DESCRIPTION = "DESCRIPTION";
  private static final String FIELD_PARENT_ID = "PARENT_ID";
  private static final String FIELD_LEFT_KEY = "LEFT_KEY";
  private static final String FIELD_RIGHT_KEY = "RIGHT_KEY";
  private static final String FIELD_NESTING_LEVEL = "NESTING_LEVEL";
  private static final String FIELD_SECTION_ID = "SECTION_ID";
  private static final String FIELD_SECTION_NAME = "SECTION_NAME";
  private static final String FIELD_SECTION_TYPE = "SECTION_TYPE";
  private static final String FIELD_SUM_FACT = "SUM_FACT";
  private static final String FIELD_SUM_LIMIT = "SUM_LIMIT";
  private static final String FIELD_SUM_DEVIATION = "SUM_DEVIATION";
  /**
   * Formats every money value as plain digits with exactly two decimals and '.' as separator, e.g.
   * 1234.5 becomes "1234.50" and 0.5 becomes "0.50".
   */
  private DecimalFormat numberFormat;
  /**
   * Used both to parse the BDATE/EDATE parameters and the budget dates and to write every date
   * back out, so all of them must be in dd.MM.yyyy form.
   */
  private SimpleDateFormat dateFormat;
  /**
   * Starts as null and is filled on the first call to isNotBankBic; later calls and later requests
   * on this instance reuse the same list.
   */
  private Vector bankBicList;

  public CashFlowReportLoader()
  {
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    this.numberFormat = new DecimalFormat();

    this.numberFormat.setDecimalFormatSymbols(dfs);
    this.numberFormat.setMinimumFractionDigits(2);
    this.numberFormat.setMaximumFractionDigits(2);
    // At least one integer digit, so values below one keep a leading zero instead of starting with
    // the separator.
    this.numberFormat.setMinimumIntegerDigits(1);
    this.numberFormat.setGroupingUsed(false);

    this.dateFormat = new SimpleDateFormat("dd.MM.yyyy");
  }

  /**
   * Returning true goes with handle reading its database session from the "$client_db" request
   * parameter.
   */
  public boolean usesClientDb()
  {
    return true;
  }

  /**
   * Each failure of a required parameter is reported as a ServiceException with code 4 before any
   * database work. Any exception thrown later while loading is logged and wrapped in a
   * ServiceException carrying the CanNotGetCashFlowReport message.
   */
  public Response handle(ServiceRequest request)
    throws ServiceException
  {
    Properties params = request.parameters;
    DatabaseSession db = (DatabaseSession)params.get("$client_db");

    String budgetIdStr = params.getProperty(PARAM_BUDGET_ID);
    if ((budgetIdStr == null) || 
      (budgetIdStr.trim().length() == 0)) {
      throw new ServiceException(4, Messages.getMessage("ParamNotFound", PARAM_BUDGET_ID));
    }
    Long budgetId = null;
    try {
      // Only plain decimal digits with an optional sign are accepted; for example "12a" or "1.5"
      // end in the InvalidParam error.
      budgetId = new Long(budgetIdStr);
    }
    catch (NumberFormatException e) {
      throw new ServiceException(4, Messages.getMessage("InvalidParam", PARAM_BUDGET_ID, budgetIdStr));
    }

    String sectionIdsStr = params.getProperty(PARAM_SECTION_IDS);
    if ((sectionIdsStr == null) || 
      (sectionIdsStr.trim().length() == 0)) {
      throw new ServiceException(4, Messages.getMessage("ParamNotFound", PARAM_SECTION_IDS));
    }
    String incNonBudgetStr = params.getProperty(PARAM_INCLUDE_NON_BUDGET);
    if ((incNonBudgetStr == null) || 
      (incNonBudgetStr.trim().length() == 0)) {
      throw new ServiceException(4, Messages.getMessage("ParamNotFound", PARAM_INCLUDE_NON_BUDGET));
    }
    // Section ids are separated by ';', and StringTokenizer skips empty tokens, so "5;;7" yields
    // the two ids 5 and 7. A token made only of spaces, such as in "5; ", fails the Long parse and
    // gives InvalidParam.
    StringTokenizer st = new StringTokenizer(sectionIdsStr, ";");
    Long[] sectionIds = new Long[st.countTokens()];
    int i = 0;
    while (i < sectionIds.length)
      try {
        sectionIds[i] = new Long(st.nextToken());

        i++;
      } catch (NumberFormatException e) {
        throw new ServiceException(4, Messages.getMessage("InvalidParam", PARAM_SECTION_IDS, sectionIdsStr));
      }

    // BDATE and EDATE are optional; when one is missing or blank it stays null here and is later
    // replaced by the budget's own begin or end date.
    Date beginDate = null;
    String beginDateStr = params.getProperty(PARAM_BDATE);
    if ((beginDateStr != null) && (beginDateStr.trim().length() != 0)) {
      try {
        beginDate = this.dateFormat.parse(beginDateStr);
      }
      catch (ParseException e) {
        throw new ServiceException(4, Messages.getMessage("InvalidParam", PARAM_BDATE));
      }
    }

    Date endDate = null;
    String endDateStr = params.getProperty(PARAM_EDATE);
    if ((endDateStr != null) && (endDateStr.trim().length() != 0)) {
      try {
        endDate = this.dateFormat.parse(endDateStr);
      }
      catch (ParseException e) {
        throw new ServiceException(4, Messages.getMessage("InvalidParam", PARAM_EDATE));
      }
    }
    try
    {
      // TYPE may be absent, in which case a null string is passed on both to the KeyValueContent
      // and to the CT field.
      BudgetOperationBundle bundle = new BudgetOperationBundle();
      String typeStr = params.getProperty(PARAM_TYPE);
      bundle.parameters = new KeyValueContent(typeStr);
      bundle.parameters.putField("CT", typeStr);

      DocumentData composite = BudgetLookup.findByExternalId(db, budgetId).toDocumentContent();
      // The budget's own dates are parsed with the same dd.MM.yyyy format; a ParseException here
      // is caught by the outer handler and reported as CanNotGetCashFlowReport.
      Date fullBeginDate = this.dateFormat.parse(composite.getStringField("BEGIN_DATE"));
      Date fullEndDate = this.dateFormat.parse(composite.getStringField("END_DATE"));
      // The requested period is clipped to the budget period
      if ((beginDate == null) || (beginDate.before(fullBeginDate))) {
        // For example, with a budget running the whole year and a request giving only a mid-year
        // BDATE, the report covers from that BDATE to the budget's end date.
        beginDate = fullBeginDate;
      }
      if ((endDate == null) || (endDate.after(fullEndDate))) {
        endDate = fullEndDate;
      }
      // Both the full budget period and the clipped period are written out, so the report shows
      // what was asked for and what the budget allows.
      bundle.parameters.putField(FIELD_BUDGET_BEGIN_DATE, this.dateFormat.format(fullBeginDate));
      bundle.parameters.putField(FIELD_BUDGET_END_DATE, this.dateFormat.format(fullEndDate));
      bundle.parameters.putField(FIELD_BDATE, this.dateFormat.format(beginDate));
      bundle.parameters.putField(FIELD_EDATE, this.dateFormat.format(endDate));
      bundle.parameters.putField(FIELD_BUDGET_NAME, composite.getStringField("BUDGET_NAME"));

      String budgetCodesRefExternalId = composite.getStringField("REF_ID");
      // The name of the budget code reference is added only when the budget refers to one;
      // otherwise the field is left out of the parameters.
      if ((budgetCodesRefExternalId != null) && (!budgetCodesRefExternalId.isEmpty())) {
        bundle.parameters.putField(FIELD_BUDGET_CODES_REF_NAME, findBudgetCodesRefName(db, Long.valueOf(budgetCodesRefExternalId)));
      }

      // Running totals over all budget accounts; an account that cannot be resolved adds nothing
      // to either total.
      BigDecimal beginSaldo = new BigDecimal("0.00");
      BigDecimal endSaldo = new BigDecimal("0.00");

      ObjectQuery budgetAccQuery = new ObjectQuery(BudgetAccountsInfo.class, "content.0=={0}");
      budgetAccQuery.setParameter(0, budgetId);
      SortableObjectSet accountsSet = db.query(budgetAccQuery);
      Enumeration e = accountsSet.enumerate();
      while (e.hasMoreElements()) {
        BudgetAccountsInfo budgetAccount = (BudgetAccountsInfo)e.nextElement();
        // content[3] holds the account number and content[2] the bank BIC used to choose between
        // external and own accounts.
        String account = (String)budgetAccount.content[3];
        int accountId;
        BigDecimal openSaldo;
        // Accounts in banks other than the client's own are kept as external accounts
        boolean extAccountField = isNotBankBic(db, (String)budgetAccount.content[2]);
        if (extAccountField) {
          // An account missing from the matching account table is skipped with continue, so it
          // contributes to neither balance.
          ExtAccountsInfo extInfo = findExtAccountsInfo(db, account);
          if (extInfo == null) {
            continue;
          }
          // For external accounts the opening balance is the in-saldo of the record returned by
          // findLatestExtSaldo, or zero when that account has no saldo records.
          accountId = (int)extInfo.externalId;
          ExtAccountSaldo extAccountSaldo = findLatestExtSaldo(db, accountId);
          if (extAccountSaldo != null)
            openSaldo = extAccountSaldo.inSaldo;
          else
            openSaldo = new BigDecimal(BigInteger.ZERO);
        }
        else {
          AccountInfo accountInfo = findAccountInfo(db, account);
          if (accountInfo == null) {
            continue;
          }
          accountId = accountInfo.id;
          openSaldo = accountInfo.openSaldo;
        }
        Date saldoBeginDate = null;
        Date saldoEndDate = null;
        // These are the dates of actual saldo records nearest to the period bounds; either may be
        // null when no usable record exists.
        if (extAccountField) {
          saldoBeginDate = resolveExtAccountDate(db, accountId, beginDate, true);
          saldoEndDate = resolveExtAccountDate(db, accountId, endDate, false);
        }
        else {
          saldoBeginDate = resolveSaldoDateBefore(db, accountId, beginDate);
          saldoEndDate = resolveSaldoDateAfter(db, accountId, endDate);
        }
        BigDecimal budgetSystemBeginSaldo = null;
        BigDecimal budgetSystemEndSaldo = null;
        // Four cases follow: both dates found, only the end date found, only the begin date found,
        // or neither found. When neither is found, the account's opening balance stands for both
        // the begin and the end balance.
        if ((saldoEndDate == null) || (saldoBeginDate == null)) {
          if (saldoEndDate != null) {
            AccountSaldo budgetSystemSaldo = findSaldoOnDate(db, accountId, saldoEndDate, extAccountField);
            // With no saldo near the start, the account's opening balance is used as the balance
            // at the period start.
            budgetSystemBeginSaldo = openSaldo;
            budgetSystemEndSaldo = selectSaldoForPeriodEnd(budgetSystemSaldo, saldoEndDate, endDate);
          }
          else if (saldoBeginDate != null) {
            AccountSaldo budgetSystemSaldo = findSaldoOnDate(db, accountId, saldoBeginDate, extAccountField);
            budgetSystemBeginSaldo = selectSaldoForPeriodStart(budgetSystemSaldo, saldoBeginDate, beginDate);
            // With no saldo near the end, the end balance is taken to equal the begin balance, so
            // this account shows no movement.
            budgetSystemEndSaldo = budgetSystemBeginSaldo;
          } else {
            budgetSystemEndSaldo = openSaldo;
            budgetSystemBeginSaldo = openSaldo;
          }
        } else {
          AccountSaldo saldo = findSaldoOnDate(db, accountId, saldoBeginDate, extAccountField);
          AccountSaldo budgetSystemSaldo = findSaldoOnDate(db, accountId, saldoEndDate, extAccountField);
          budgetSystemBeginSaldo = selectSaldoForPeriodStart(saldo, saldoBeginDate, beginDate);
          budgetSystemEndSaldo = selectSaldoForPeriodEnd(budgetSystemSaldo, saldoEndDate, endDate);
        }
        if (budgetSystemBeginSaldo != null) {
          beginSaldo = beginSaldo.add(budgetSystemBeginSaldo);
        }
        if (budgetSystemEndSaldo != null) {
          endSaldo = endSaldo.add(budgetSystemEndSaldo);
        }
      }
      bundle.parameters.putField(FIELD_IN_SALDO, this.numberFormat.format(beginSaldo));
      bundle.parameters.putField(FIELD_OUT_SALDO, this.numberFormat.format(endSaldo));

      // Rows are built after the balances and use the clipped period, so the expense facts and the
      // balances cover the same dates.
      bundle.operations = buildSectionRows(db, budgetId, sectionIds, beginDate, endDate, incNonBudgetStr);

      return new Response(request.queryName, bundle, "list");
    }
    catch (Exception e) {
      SinkerServer.logError("CashFlowReportLoader: " + Messages.getMessage("CanNotGetCashFlowReport"), e);

      throw new ServiceException(4, Messages.getMessage("CanNotGetCashFlowReport"), e);
    }
  }

  /**
   * Returns the first account whose number matches, or null when none does; handle then skips that
   * budget account.
   */
  private AccountInfo findAccountInfo(DatabaseSession db, String account)
    throws ChainedException
  {
    ObjectQuery accountsQuery = new ObjectQuery(AccountInfo.class, "account=={0}");
    accountsQuery.setParameter(0, account);
    SortableObjectSet accounts = db.query(accountsQuery);
    if (accounts.size() != 0) {
      return (AccountInfo)accounts.getObject(0);
    }
    return null;
  }

  private ExtAccountsInfo findExtAccountsInfo(DatabaseSession db, String account)
    throws ChainedException
  {
    ObjectQuery extAccountsQuery = new ObjectQuery(ExtAccountsInfo.class, "content.0=={0}");
    extAccountsQuery.setParameter(0, account);
    SortableObjectSet extAccounts = db.query(extAccountsQuery);
    if (extAccounts.size() != 0) {
      return (ExtAccountsInfo)extAccounts.getObject(0);
    }
    return null;
  }

  /**
   * Finds the saldo date to use for a period start: an exact saldo on beginDate wins. Otherwise
   * the nearest earlier saldo date is preferred, and the nearest later one is used only when there
   * is no earlier one, e.g. saldos on the 3rd and 10th with a start on the 5th give the 3rd. The
   * result is null when the account has no saldo at all.
   */
  private Date resolveSaldoDateBefore(DatabaseSession db, int accountId, Date beginDate)
    throws ChainedException
  {
    ObjectQuery query = new ObjectQuery(AccountSaldo.class, "accountId=={0} && date=={1}");
    query.bindParameter(0, accountId);
    query.bindParameter(1, beginDate);
    SortableObjectSet saldosSet = db.query(query);
    if (saldosSet.size() != 0) {
      return ((AccountSaldo)saldosSet.getObject(0)).date;
    }

    SaldoDateMatch dateMatch = new SaldoDateMatch(beginDate);
    query = new ObjectQuery(AccountSaldo.class, "accountId=={0} && date match {1}");
    query.bindParameter(0, accountId);
    query.bindParameter(1, dateMatch);
    // The result set of this query is not read; the SaldoDateMatch filter object is read
    // afterwards for the earlier and later dates it recorded.
    db.query(query);
    if (dateMatch.getPreviousDate() != null) {
      return dateMatch.getPreviousDate();
    }
    if (dateMatch.getNextDate() != null) {
      return dateMatch.getNextDate();
    }
    return null;
  }

  /**
   * Mirror of resolveSaldoDateBefore for a period end: an exact saldo wins, then the nearest later
   * date, and only then the nearest earlier one. With saldos on the 3rd and 10th and an end on the
   * 5th, the 10th is chosen.
   */
  private Date resolveSaldoDateAfter(DatabaseSession db, int accountId, Date endDate)
    throws ChainedException
  {
    ObjectQuery query = new ObjectQuery(AccountSaldo.class, "accountId=={0} && date=={1}");
    query.bindParameter(0, accountId);
    query.bindParameter(1, endDate);
    SortableObjectSet saldosSet = db.query(query);
    if (saldosSet.size() != 0) {
      return ((AccountSaldo)saldosSet.getObject(0)).date;
    }

    SaldoDateMatch dateMatch = new SaldoDateMatch(endDate);
    query = new ObjectQuery(AccountSaldo.class, "accountId=={0} && date match {1}");
    query.bindParameter(0, accountId);
    query.bindParameter(1, dateMatch);
    db.query(query);
    if (dateMatch.getNextDate() != null) {
      return dateMatch.getNextDate();
    }
    if (dateMatch.getPreviousDate() != null) {
      return dateMatch.getPreviousDate();
    }
    return null;
  }

  /**
   * Returns the first saldo on exactly that date from the external or the own saldo table, or null
   * when there is none. The external record is returned as an AccountSaldo so callers can read
   * both kinds alike.
   */
  private AccountSaldo findSaldoOnDate(DatabaseSession db, int accountId, Date date, boolean extAccountField)
    throws ChainedException
  {
    ObjectQuery budgetSystemSaldosQuery = new ObjectQuery(extAccountField ? ExtAccountSaldo.class : AccountSaldo.class, "accountId=={0} && date=={1}");
    budgetSystemSaldosQuery.bindParameter(0, accountId);
    budgetSystemSaldosQuery.bindParameter(1, date);
    SortableObjectSet budgetSystemSaldosSet = db.query(budgetSystemSaldosQuery);
    AccountSaldo budgetSystemSaldo = null;
    if (budgetSystemSaldosSet.size() == 0) {
      budgetSystemSaldo = null;
    }
    else if (extAccountField)
      budgetSystemSaldo = (ExtAccountSaldo)budgetSystemSaldosSet.getObject(0);
    else {
      budgetSystemSaldo = (AccountSaldo)budgetSystemSaldosSet.getObject(0);
    }
    return budgetSystemSaldo;
  }

  /**
   * If the saldo lies before the period start, its closing out-saldo is the balance at the start;
   * if it lies on or after the start, its opening in-saldo is. For example, a saldo dated the day
   * before the start contributes its out-saldo.
   */
  private BigDecimal selectSaldoForPeriodStart(AccountSaldo saldo, Date saldoDate, Date periodDate)
  {
    return saldoDate.getTime() < periodDate.getTime() ? saldo.outSaldo : saldo.inSaldo;
  }

  /**
   * If the saldo lies after the period end, its opening in-saldo is the balance at the end; if it
   * lies on or before the end, its out-saldo is.
   */
  private BigDecimal selectSaldoForPeriodEnd(AccountSaldo saldo, Date saldoDate, Date periodDate)
  {
    return saldoDate.getTime() > periodDate.getTime() ? saldo.inSaldo : saldo.outSaldo;
  }

  /**
   * Produces one EncodedText row per budget item that belongs to the budget and to one of the
   * given sections, in the order set by BudgetItemComparator. Each row holds the item's limit, its
   * summed executed expenses plus those of the items it counts as nested, and the deviation.
   */
  private Vector buildSectionRows(DatabaseSession db, Long budgetId, Long[] sectionIds, Date beginDate, Date endDate, String incNonBudgetStr)
    throws Exception
  {
    ObjectQuery sectionQuery = new ObjectQuery(BudgetCodeSectionInfo.class, "externalId IN {0}");
    sectionQuery.bindParameter(0, sectionIds);
    SortableObjectSet sectionsSet = db.query(sectionQuery);
    Map sectionsParentIdMap = new HashMap();
    Map sectionsNameMap = new HashMap();
    Long rootSectionId = null;
    Enumeration e = sectionsSet.enumerate();
    while (e.hasMoreElements()) {
      BudgetCodeSectionInfo section = (BudgetCodeSectionInfo)e.nextElement();
      Long sectionExternalId = section.getExternalId();
      Long sectionType = (Long)section.content[1];
      Long sectionParentId = (Long)section.content[2];
      sectionsParentIdMap.put(sectionExternalId, sectionParentId);
      sectionsNameMap.put(sectionExternalId, (String)section.content[0]);
      // The root section is the first loaded section with parent id 0 and type 1. Only its items
      // also match expense rows that carry no section id.
      if ((rootSectionId == null) && (sectionParentId.longValue() == 0L) && (sectionType.longValue() == 1L)) {
        rootSectionId = sectionExternalId;
      }
    }
    // Unless INCLUDE_NON_BUDGET is exactly "1", items whose content.15 equals "1" are left out of
    // the query; any other value, such as "0" or "yes", excludes them.
    String nonBudgetFilter = "1".equals(incNonBudgetStr) ? "" : " && content.15 != \"1\"";
    String condition = "content.0=={0} && content.14 IN {1}" + nonBudgetFilter;
    ObjectQuery budgetsQuery = new ObjectQuery(BudgetItemInfo.class, condition);
    budgetsQuery.bindParameter(0, budgetId);
    budgetsQuery.bindParameter(1, sectionIds);
    e = db.query(budgetsQuery).enumerate();
    List items = new ArrayList();
    while (e.hasMoreElements()) {
      items.add((BudgetItemInfo)e.nextElement());
    }
    // Sorting happens before the rows are built, so the row order and the order in which nested
    // sums are added below both follow this comparator.
    Collections.sort(items, new BudgetItemComparator(this, sectionsParentIdMap));

    Vector vector = new Vector();
    for (Object item1 : items) {
      BudgetItemInfo budgetItem = (BudgetItemInfo)item1;
      DocumentData composite = budgetItem.toDocumentContent();
      DayRange operCov = new DayRange();
      operCov.code = composite.getStringField("CODE");
      operCov.name = composite.getStringField("DESCRIPTION");
      // ownerId is set to null here, so the PARENT_ID field of every row is written as an empty
      // string.
      operCov.ownerId = null;
      operCov.startDay = Long.valueOf(composite.getStringField("LEFT_KEY"));
      operCov.endDay = Long.valueOf(composite.getStringField("RIGHT_KEY"));
      operCov.revisionId = Long.valueOf(composite.getStringField("NESTING_LEVEL"));
      operCov.versionId = Long.valueOf(composite.getStringField("SECTION_ID"));
      operCov.comment = ((String)sectionsNameMap.get(operCov.versionId));
      operCov.parentId = ((Long)sectionsParentIdMap.get(operCov.versionId));
      // Each item must belong to one of the loaded sections; an item whose section id is absent
      // from the map aborts the whole report through the outer handler.
      if (operCov.parentId == null) {
        throw new Exception("Budget code section not found");
      }

      operCov.plannedSum = getItemLimit(budgetItem, beginDate, endDate);

      boolean isRootSection = (rootSectionId != null) && (operCov.parentId.longValue() == 0L) && (rootSectionId.equals(operCov.versionId));
      // Expense documents are queried once per item, so the number of queries grows with the
      // number of rows.
      operCov.actualSum = sumExpenseFacts(db, budgetId, operCov.code, operCov.versionId, isRootSection, beginDate, endDate);
      vector.addElement(operCov);
    }

    Vector coverages = new Vector();
    for (e = vector.elements(); e.hasMoreElements(); ) {
      DayRange coverage = (DayRange)e.nextElement();
      // Add the actual sums of the nested items to their parent item
      long count = coverage.innerDayCount();
      if (count != 0L) {
        int counter = 0;
        Enumeration e2 = vector.elements();
        while (e2.hasMoreElements()) {
          DayRange cov2 = (DayRange)e2.nextElement();
          if (coverage.overlaps(cov2)) {
            // The sum is changed in place on the shared DayRange objects in vector, so a row
            // reached later in the outer loop may read actual sums already raised for earlier
            // rows.
            coverage.actualSum = coverage.actualSum.add(cov2.actualSum);
            counter++;
            if (counter == count) {
              break;
            }
          }
        }
      }
      // Deviation is limit minus fact, e.g. limit 100.00 and fact 30.00 give 70.00. For items
      // whose section has a non-zero parent id the sign is flipped, giving -70.00.
      BigDecimal deviationSum = coverage.plannedSum.subtract(coverage.actualSum);
      if (coverage.parentId.longValue() != 0L)
      {
        deviationSum = deviationSum.multiply(new BigDecimal("-1"));
      }
      EncodedText record = new EncodedText();
      record.putField(FIELD_CODE, coverage.code);
      record.putField(FIELD_DESCRIPTION, coverage.name);
      record.putField(FIELD_PARENT_ID, coverage.ownerId != null ? coverage.ownerId.toString() : "");
      record.putField(FIELD_LEFT_KEY, coverage.startDay.toString());
      record.putField(FIELD_RIGHT_KEY, coverage.endDay.toString());
      record.putField(FIELD_NESTING_LEVEL, coverage.revisionId.toString());
      record.putField(FIELD_SECTION_ID, coverage.versionId.toString());
      record.putField(FIELD_SECTION_NAME, coverage.comment);
      // SECTION_TYPE is written with the section's parent id taken from sectionsParentIdMap.
      record.putField(FIELD_SECTION_TYPE, coverage.parentId.toString());
      record.putField(FIELD_SUM_FACT, this.numberFormat.format(coverage.actualSum));
      record.putField(FIELD_SUM_LIMIT, this.numberFormat.format(coverage.plannedSum));
      record.putField(FIELD_SUM_DEVIATION, this.numberFormat.format(deviationSum));
      coverages.addElement(record);
    }
    return coverages;
  }

  /**
   * Adds up, over every executed budget expense list document dated within the period, the amount
   * of the first row in each document matching the budget, code and section. Documents with no
   * matching row add nothing, so the result is 0.00 when nothing matches.
   */
  private BigDecimal sumExpenseFacts(DatabaseSession db, Long budgetId, String code, Long sectionId, boolean isRootSection, Date beginDate, Date endDate)
    throws Exception
  {
    // In MessageFormat a doubled quote yields one literal quote, so each formatted date ends up in
    // single quotes inside the filter condition.
    String periodFilterCond = MessageFormat.format("[0]>=''{0}'' && [0]<=''{1}''", this.dateFormat.format(beginDate), this.dateFormat.format(endDate));

    DateRangeFilter periodFilter = new DateRangeFilter("doc/budget_expense_list", periodFilterCond);

    String condition = "type=={0} && status=={1} && " + periodFilter.buildString();
    ObjectQuery query = new ObjectQuery(PersistentDocument.class, condition);
    query.bindParameter(0, "doc/budget_expense_list");
    // Only documents in the EXECUTED status count as facts; documents in any other status are left
    // out.
    query.bindParameter(1, DocumentStatus.EXECUTED.getCode());
    BigDecimal amount = new BigDecimal("0.00");
    Enumeration e = db.query(query).enumerate();
    while (e.hasMoreElements()) {
      PersistentDocument doc = (PersistentDocument)e.nextElement();
      Object[] table = doc.getContent();

      BigDecimal expenseAmount = findExpenseAmount(table, budgetId, code, sectionId, isRootSection);
      if (expenseAmount != null) {
        amount = amount.add(expenseAmount);
      }
    }
    return amount;
  }

  /**
   * The period arguments are not used here and the limit is simply the item's content[3]. Being
   * protected, a subclass can override this to derive a limit from the period.
   */
  protected BigDecimal getItemLimit(BudgetItemInfo item, Date beginDate, Date endDate)
    throws ChainedException
  {
    return (BigDecimal)item.content[3];
  }

  /**
   * Walks every element of the document content that is an Object[] and treats each of its entries
   * as a row: [0] code, [1] amount, [3] budget id, [6] section id. For root-section items a row
   * with a null section id also matches, and the first matching row's amount is returned, or null
   * if none matches.
   */
  private BigDecimal findExpenseAmount(Object[] table, Long budgetId, String code, Long sectionId, boolean isRootSection)
  {
    for (Object aTable : table)
      if ((aTable instanceof Object[])) {
        Object[] table2 = (Object[])aTable;

        for (Object aTable2 : table2) {
          Object[] row = (Object[])aTable2;

          String rowCode = (String)row[0];
          Long rowBudgetId = (Long)row[3];
          Long rowSectionId = (Long)row[6];
          if ((budgetId.equals(rowBudgetId)) && (code.equals(rowCode)) && (((isRootSection) && (rowSectionId == null)) || 
            (sectionId.equals(rowSectionId)))) {
            return (BigDecimal)row[1];
          }
        }
      }
    return null;
  }

  /**
   * Answers true when the BIC is not one of the client's own banks. The first call loads the
   * single ClientInfo record, parses its XML content and collects the CODE attribute of each
   * Bank's BIC element, trimmed, into bankBicList.
   */
  private boolean isNotBankBic(DatabaseSession db, String bic)
    throws ChainedException
  {
    if (this.bankBicList == null) {
      this.bankBicList = new Vector();

      ClientInfo client = (ClientInfo)db.query(new ObjectQuery(ClientInfo.class, null)).getObject(0);

      XmlElement clientElem = XmlElement.makeFromString(client.content);
      Enumeration bankList = clientElem.getChildren("Bank");
      while (bankList.hasMoreElements()) {
        String currentBic = ((XmlElement)bankList.nextElement()).findElement("BIC[@TYPE=BIC]").getAttribute("CODE").toString().trim();

        this.bankBicList.add(currentBic);
      }
    }
    // Vector.indexOf compares with equals, so the given BIC must match exactly with no surrounding
    // spaces, since only the stored codes were trimmed.
    return this.bankBicList.indexOf(bic) == -1;
  }

  /**
   * Returns the first ExtAccountSaldo row returned for the account, or null when the account has
   * no saldo rows.
   */
  private ExtAccountSaldo findLatestExtSaldo(DatabaseSession db, int accountId)
    throws ChainedException
  {
    ObjectQuery query = new ObjectQuery(ExtAccountSaldo.class, "accountId=={0} && date match{1}");
    query.bindParameter(0, accountId);
    // with no bound the filter accepts every row (as 007's MaxDateTracker did)
    query.bindParameter(1, new MaxDateQueryFilter(null));
    SortableObjectSet dateSet = db.query(query);
    if (dateSet.size() > 0) {
      return (ExtAccountSaldo)dateSet.getObject(0);
    }
    return null;
  }

  /**
   * Picks the external-account saldo date for one period bound, never earlier than the day after
   * the saldo from findLatestExtSaldo. The requested date is first raised to that day, and if a
   * saldo exists on it that date is used as is. Otherwise a start bound takes the nearest earlier
   * date not before that day, or else the nearest later date. An end bound takes the nearest later
   * date, else a qualifying earlier one, else null.
   */
  private Date resolveExtAccountDate(DatabaseSession db, int accountId, Date periodDate, boolean isStartPeriod)
    throws ChainedException
  {
    Date dayAfterSaldo = findDayAfterSaldo(db, accountId);
    if (dayAfterSaldo == null) return null;
    // For example, if that saldo is dated the 10th, a period starting on the 5th is looked up from
    // the 11th.
    Date reqDate = periodDate.before(dayAfterSaldo) ? dayAfterSaldo : periodDate;
    AccountSaldo saldo = findSaldoOnDate(db, accountId, reqDate, true);

    if (saldo != null) { return reqDate;
    }

    SaldoDateMatch dateMatch = new SaldoDateMatch(reqDate);
    ObjectQuery query = new ObjectQuery(ExtAccountSaldo.class, "accountId=={0} && date match {1}");
    query.setParameter(0, Integer.valueOf(accountId));
    query.setParameter(1, dateMatch);
    db.query(query);
    if (isStartPeriod) {
      if ((dateMatch.getPreviousDate() != null) && 
        (!dateMatch.getPreviousDate().before(dayAfterSaldo))) {
        return dateMatch.getPreviousDate();
      }
      // May be null when no saldo comes after the requested date, which makes handle fall back to
      // its one-sided balance cases.
      return dateMatch.getNextDate();
    }

    if (dateMatch.getNextDate() != null) {
      return dateMatch.getNextDate();
    }

    if ((dateMatch.getPreviousDate() != null) && 
      (!dateMatch.getPreviousDate().before(dayAfterSaldo))) {
      return dateMatch.getPreviousDate();
    }

    return null;
  }

  /**
   * Returns the day after the date of the saldo from findLatestExtSaldo, or null when the account
   * has none.
   */
  private Date findDayAfterSaldo(DatabaseSession db, int accountId) throws ChainedException
  {
    ExtAccountSaldo saldo = findLatestExtSaldo(db, accountId);
    if (saldo == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(saldo.date);
    // Field 5 is Calendar.DATE, so this adds one day and rolls over month and year ends, e.g. the
    // last day of a month becomes the first of the next.
    calendar.add(5, 1);
    return calendar.getTime();
  }

  /**
   * Looks up the budget code reference by its external id and returns its NAME field, or an empty
   * string when no reference with that id exists.
   */
  private String findBudgetCodesRefName(DatabaseSession db, Long budgetCodesRefExternalId) throws ChainedException
  {
    ObjectQuery query = new ObjectQuery(BudgetCodesRefInfo.class, "externalId=={0}");
    query.bindParameter(0, budgetCodesRefExternalId);
    SortableObjectSet objects = db.query(query);
    if (objects.size() == 0) {
      return "";
    }

    DocumentData budgetCodesRefContent = ((BudgetCodesRefInfo)objects.getObject(0)).toDocumentContent();

    return budgetCodesRefContent.getStringField("NAME");
  }
}
