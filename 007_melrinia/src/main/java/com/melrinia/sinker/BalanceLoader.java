/*
 * Builds account balance statements from the client database: one row of turnover and closing
 * balance per saldo record, plus a header with totals. handle reads its input in one of two ways.
 * With no request context, a single bank or external account is read from request parameters and
 * one statement is returned as "list". With a Vector context, each element names an account by id
 * and the results are returned together as "object". Both paths fill a SyncRecord with record id,
 * label, kind, currency (in comment), an external flag (in active) and a start date, and
 * buildStatement turns that record and the date range into the statement.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.MergeSort;
import com.melrinia.util.ObjectQuery;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.DateUtils;
import com.melrinia.service.Response;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.RecordGroup;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class BalanceLoader implements RequestHandler {
    public static final String OVERTURN_BALANCE = "overturn_balance";
    public static final String BEGIN_DATE = "bDate";
    public static final String END_DATE = "eDate";
    public static final String ACCOUNTS = "accs";
    public static final String BIC = "bic";
    public static final String CURRENCY = "cur";
    public static final String TYPE = "TYPE";
    public static final String EXTERNAL_ACCOUNT_FLAG = "IS_EXT_ACCOUNT";

    /**
     * Every date this class parses from requests, writes into saldo queries or puts in statement
     * headers goes through this one dd.MM.yyyy pattern.
     */
    private SimpleDateFormat dateFormat = 
        new SimpleDateFormat("dd.MM.yyyy");

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException {
        String endDate, beginDate;
        Properties parameters = request.parameters;
        // executeTask in SinkerRequestHandler puts the session here only when a client database is
        // open, and removes it after the call returns.
        DatabaseSession conn = (DatabaseSession) parameters.get("$client_db");
        // No context means parameter mode. Empty dates and currency are turned into null so that
        // buildStatement falls back to the account's start date and today, and the currency filter
        // is dropped.
        if (request.context == null) {
            beginDate = parameters.getProperty(BEGIN_DATE);
            if (StringUtils.isEmpty(beginDate)) beginDate = null;

            endDate = parameters.getProperty(END_DATE);
            if (StringUtils.isEmpty(endDate)) endDate = null;

            // account, bic and TYPE are checked only for null, so an empty value is accepted here;
            // only a missing one gives a code 4 ParamNotFound error.
            String account = parameters.getProperty(ACCOUNTS);
            if (account == null)
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", ACCOUNTS));

            String bic = parameters.getProperty(BIC);
            if (bic == null)
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", BIC));

            String currency = parameters.getProperty(CURRENCY);
            if (StringUtils.isEmpty(currency)) currency = null;

            String type = parameters.getProperty(TYPE);
            if (type == null)
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", TYPE));

            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // selects the bank account branch.
            boolean externalAccountFlag = Boolean.valueOf(parameters.getProperty(EXTERNAL_ACCOUNT_FLAG));
            SyncRecord accountInfo = new SyncRecord(this);
            try {
                // For an external account the statement start date comes from
                // findLastOperationDate, and a null result there is reported as NoAccountOpers
                // rather than as an empty statement.
                if (externalAccountFlag) {
                    ExtAccountsInfo acc = findExtAccountsInfo(conn, bic, account);
                    Date lastOperationDate = findLastOperationDate(conn, acc.getExternalId(), beginDate);
                    if (lastOperationDate == null) {
                        throw new ServiceException(4, Messages.getMessage("NoAccountOpers"));
                    }
                    accountInfo.setDate(lastOperationDate);
                    long externalId = acc.getExternalId();
                    // Content slot 3 holds the currency code; findExtAccountsInfo matched the
                    // account on slot 0 and the bic on slot 2.
                    String currencyCode = (String) acc.content[3];
                    accountInfo.setRecordId(externalId);
                    accountInfo.setLabel(account);
                    // Kind 0 makes calculateOutSaldo subtract the net turnover. Active true is
                    // what makes buildStatement query ExtAccountSaldo instead of AccountSaldo.
                    accountInfo.setKind(0);
                    accountInfo.setComment(currencyCode);
                    accountInfo.setActive(true);
                } else {
                    // Bank account branch: the id, type, currency and open date all come from the
                    // one AccountInfo match, and active false selects AccountSaldo rows.
                    AccountInfo acc = findAccountByNumber(conn, account, bic, currency);
                    Date openDate = acc.openDate;
                    accountInfo.setRecordId(acc.id);
                    accountInfo.setLabel(account);
                    accountInfo.setKind(acc.type);
                    accountInfo.setComment(acc.currency);
                    accountInfo.setActive(false);
                    accountInfo.setDate(openDate);
                }
                BudgetOperationBundle statement = buildStatement(conn, beginDate, endDate, type, accountInfo);
                return new Response(request.queryName, statement, "list");
            } catch (ServiceException e) {
                throw e;
            } catch (Exception e) {
                SinkerServer.logError("BalanceLoader: " + Messages.getMessage("CanNotGetBalance"), e);
                throw new ServiceException(4, Messages.getMessage("CanNotGetBalance"), e);
            }
        }

        // List of accounts
        Vector balances = new Vector();
        if (!(request.context instanceof Vector))
            throw new ServiceException(4,
                    "Request data is not an instance of java.util.Vector");

        Enumeration elements = ((Vector) request.context).elements();
        while (elements.hasMoreElements()) {
            // Each element adds its own status entry. On success that is code 0 followed by a
            // RecordGroup; on failure it is code 4 with the message and no group. For example,
            // three requests where the second fails yield five entries: ok, group, error, ok,
            // group.
            KeyValueContent error = new KeyValueContent("");
            try {
                KeyValueContent accountBalanceRequest = (KeyValueContent) elements.nextElement();
                beginDate = (String) accountBalanceRequest.getFieldValue("BDATE");
                if (beginDate != null && beginDate.length() == 0) beginDate = null;

                endDate = (String) accountBalanceRequest.getFieldValue("EDATE");
                if (endDate != null && endDate.length() == 0) endDate = null;

                AccountInfo acc = findAccountById(conn, accountBalanceRequest);

                SyncRecord accountInfo = new SyncRecord(this);
                accountInfo.setRecordId(acc.id);
                accountInfo.setLabel(acc.account);
                accountInfo.setKind(acc.type);
                accountInfo.setComment(acc.currency);
                accountInfo.setActive(false);
                accountInfo.setDate(acc.openDate);
                // An empty type is passed in this mode, so the header's key and CT field are empty
                // strings.
                BudgetOperationBundle statement = buildStatement(conn, beginDate, endDate, "", accountInfo);
                RecordGroup balance = new RecordGroup(statement.parameters, statement.operations);
                error.putField("code", "0");
                balances.addElement(error);
                balances.addElement(balance);
            } catch (Exception e) {
                SinkerServer.logError("BalanceLoader: " + Messages.getMessage("CanNotGetBalance"), e);
                error.putField("code", "4");
                error.putField("msg", e.getMessage());
                balances.addElement(error);
            }
        }
        return new Response(request.queryName, balances, "object");
    }

    /**
     * The account start date clamps the range and the saldo rows are summed. The rows are then
     * sorted and formatted, and each gets a closing balance. The header carries the type, account,
     * range, totals and, optionally, the last sync time.
     */
    private BudgetOperationBundle buildStatement(
            DatabaseSession conn,
            String beginDate,
            String endDate,
            String type,
            SyncRecord accountInfo)
            throws Exception {
        BudgetOperationBundle statement = new BudgetOperationBundle();
        // Uses exactly two decimals, no grouping and a dot separator regardless of the default
        // locale, so 1234.5 is written as "1234.50".
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);

        // A missing end date becomes today, so the query and the empty-result header both end at
        // the current day.
        if (endDate == null) {
            endDate = dateFormat.format(new Date());
        }

        String saldoQuery = buildSaldoQuery(beginDate, endDate, accountInfo.getDate());

        // Для кредитной карты доп поле параметра: true - внешний счет; false - счет банка
        boolean isExternal = accountInfo.isActive();
        SortableObjectSet saldos = conn.query(new ObjectQuery(
                isExternal ? ExtAccountSaldo.class : AccountSaldo.class,
                saldoQuery,
                new Long(accountInfo.getRecordId())));

        Vector operations = new Vector(saldos.size());

        // The totals start at zero with scale 2, so an empty result still formats as 0.00. Null
        // turnover fields are skipped rather than counted.
        BigDecimal scredit = BigDecimal.valueOf(0, 2);
        BigDecimal screditn = BigDecimal.valueOf(0, 2);
        BigDecimal sdebit = BigDecimal.valueOf(0, 2);
        BigDecimal sdebitn = BigDecimal.valueOf(0, 2);
        int size = saldos.size();
        AccountSaldo[] saldosArray = new AccountSaldo[size];
        for (int i = 0; i < size; ++i) {
            AccountSaldo saldo = (AccountSaldo) saldos.getObject(i);

            if (saldo.sDebit != null)
                sdebit = sdebit.add(saldo.sDebit);
            if (saldo.sCredit != null)
                scredit = scredit.add(saldo.sCredit);
            if (saldo.sDebitN != null)
                sdebitn = sdebitn.add(saldo.sDebitN);
            if (saldo.sCreditN != null)
                screditn = screditn.add(saldo.sCreditN);

            saldosArray[i] = saldo;
        }
        // The array is sorted only after the totals are taken. The header's BD and ED read the
        // first and last elements of this sorted order.
        MergeSort.sort(saldosArray);

        for (int i = 0; i < saldosArray.length; ++i) {
            DefaultContent operation = saldosArray[i].toDefaultContent(accountInfo.getLabel(), format);
            // IR is the row's closing balance from calculateOutSaldo. IRN is added only when the
            // row has an outSaldoN. ID is the row's position after sorting.
            operation.add("IR", format.format(calculateOutSaldo(saldosArray[i].outSaldo, saldosArray[i].sDebit, saldosArray[i].sCredit, accountInfo.getKind())));
            if (saldosArray[i].outSaldoN != null) {
                operation.add("IRN", format.format(calculateOutSaldo(saldosArray[i].outSaldoN, saldosArray[i].sDebitN, saldosArray[i].sCreditN, accountInfo.getKind())));
            }
            operation.add("ID", Integer.toString(i));
            operation.add("CUR", accountInfo.comment);
            operations.addElement(operation);
        }

        statement.parameters = new KeyValueContent(type);
        statement.parameters.putField("CT", type);
        statement.parameters.putField("AC", accountInfo.getLabel());

        // With no rows, BD echoes the beginDate as passed in, which may be null and is not
        // clamped, while ED is the possibly defaulted end date.
        if (saldosArray.length > 0) {
            Date minDate = saldosArray[0].date;
            Date maxDate = saldosArray[saldosArray.length - 1].date;
            statement.parameters.putField("BD", dateFormat.format(minDate));
            statement.parameters.putField("ED", dateFormat.format(maxDate));
        } else {
            statement.parameters.putField("BD", beginDate);
            statement.parameters.putField("ED", endDate);
        }

        statement.parameters.putField("CV", format.format(scredit));
        statement.parameters.putField("DV", format.format(sdebit));
        statement.parameters.putField("CVN", format.format(screditn));
        statement.parameters.putField("DVN", format.format(sdebitn));
        SortableObjectSet properties = SinkerServer.getIbankDb().query(new ObjectQuery(
                SystemProperty.class, "name==\"statement.print_timestamp\""));
        
        // The timestamp is added only when the first statement.print_timestamp property in the
        // iBank database is exactly "true" and a last sync time exists.
        if(properties.size() != 0 && "true".equals(((SystemProperty)properties.getObject(0)).value)) {
            // write timestamp of last completed sync to keyValue
            Date syncDate = Synchronizer.getLastSyncTime();
            if(syncDate != null) {
                statement.parameters.putField("TS",
                        com.melrinia.ui.DateUtils.formatWithTimeZone(syncDate));                        
            }
        }

        statement.operations = operations;
        return statement;
    }

    /**
     * The net turnover is credit minus debit, with a missing debit counted as zero. If debit is
     * null the net is sCredit as is, and when that is also null outSaldo is returned unchanged.
     * For example, with outSaldo 100, debit 30 and credit 10, the net is -20: type 0 gives 120 and
     * any other type gives 80.
     */
    private BigDecimal calculateOutSaldo(
            BigDecimal outSaldo,
            BigDecimal sDebit,
            BigDecimal sCredit,
            int type) {

        BigDecimal saldo = (sDebit != null) ?
                (sCredit != null) ? sCredit.subtract(sDebit) : sDebit.negate() :
                sCredit;

        return (saldo != null) ?
                ((type == 0) ? outSaldo.subtract(saldo) : outSaldo.add(saldo)) :
                outSaldo;
    }

    /**
     * The currency filter is applied only when a currency is given. Exactly one match is required,
     * so an account number held in two currencies with no currency given fails with "Account not
     * found", as does no match.
     */
    private AccountInfo findAccountByNumber(DatabaseSession conn,
                                            String account,
                                            String bic,
                                            String currency)
            throws ChainedException {
        ObjectQuery query;
        if (currency != null) {
            query = new ObjectQuery(AccountInfo.class,
                    "account=={0} && bic=={1} && currency=={2}",
                    account, bic, currency);
        } else {
            query = new ObjectQuery(AccountInfo.class,
                    "account=={0} && bic=={1}",
                    account, bic);
        }

        SortableObjectSet accounts = conn.query(query);
        if (accounts.size() != 1) {
            throw new RuntimeException("Account not found");
        }

        return (AccountInfo) accounts.getObject(0);
    }

    /**
     * ACC_ID is parsed with new Integer. A non-numeric value throws NumberFormatException, which
     * handle's per-element catch reports as code 4.
     */
    private AccountInfo findAccountById(DatabaseSession conn, KeyValueContent accountBalanceRequest) throws ChainedException {
        ObjectQuery query = null;
        String accountId = (String) accountBalanceRequest.getFieldValue("ACC_ID");
        if (accountId != null) {
            query = new ObjectQuery(AccountInfo.class,
                    "id=={0}",
                    new Integer(accountId));
        }

        SortableObjectSet accounts = conn.query(query);
        if (accounts.size() != 1) {
            throw new RuntimeException("Account not found");
        }

        return (AccountInfo) accounts.getObject(0);
    }

    /**
     * Exactly one record must match, otherwise a RuntimeException is thrown, which handle wraps as
     * CanNotGetBalance.
     */
    private ExtAccountsInfo findExtAccountsInfo(DatabaseSession conn, String bic, String account) throws Exception {
        ObjectQuery query = new ObjectQuery(ExtAccountsInfo.class,
                "content.0=={0} && content.2=={1}");
        query.bindParameter(0, account);
        query.bindParameter(1, bic);
        SortableObjectSet accounts = conn.query(query);
        if (accounts.size() != 1) {
            throw new RuntimeException("Account not found");
        }

        return (ExtAccountsInfo) accounts.getObject(0);
    }

    /**
     * The collector is bound as the match parameter for the date field and receives the parsed
     * beginDate, or null. After the query, its minimum date is moved forward one calendar day, so
     * the last day of a year becomes the first day of the next.
     */
    private Date findLastOperationDate(DatabaseSession connection, long accountId, String beginDate) throws Exception {
        ObjectQuery query = new ObjectQuery(ExtAccountSaldo.class,
                "accountId=={0} && date match {1}");
        MinDateCollector collector = new MinDateCollector(this, (beginDate == null) ? null : dateFormat.parse(beginDate));
        query.bindParameter(0, new Long(accountId));
        query.bindParameter(1, collector);
        connection.query(query);
        Date lastOperationDate = collector.getMinDate();
        if(lastOperationDate!=null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastOperationDate);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            lastOperationDate = new Date(cal.getTime().getTime());
        }
        return lastOperationDate;
    }

    /**
     * The begin bound is never earlier than the account date, and with no beginDate it is that
     * date. The end bound is exclusive: the day after endDate. Both are embedded as quoted
     * dd.MM.yyyy strings, and the account id is left as placeholder {0} for the caller to bind.
     */
    private String buildSaldoQuery(String beginDate, String endDate, Date date) throws Exception {
        String query = "accountId=={0}";
        if (beginDate == null) {
            beginDate = dateFormat.format(date);
        } else {
            Date beginDateD = dateFormat.parse(beginDate);
            if (beginDateD.before(date))
                beginDate = dateFormat.format(date);
            else
                beginDate = dateFormat.format(beginDateD);
        }
        query += " && date>='" + beginDate + "'";

        Date endDateD = dateFormat.parse(endDate);
        // Date.setDate normalizes out-of-range days, so the 31st of a 31-day month rolls over to
        // the 1st of the next month.
        endDateD.setDate(endDateD.getDate() + 1);
        query += " && date<'" + dateFormat.format(endDateD) + "'";
        return query;
    }
}
