/*
 * Builds a turnover report for a date period. load reads the request parameters, walks every
 * client in the client database and keeps those listed in CLIENT_ID, or all clients when it is
 * absent. For each kept client it opens the client's sub-database and calls loadBalances, which
 * returns one ContentResult per account that had entries. Each of these holds a single
 * "doc/overturns" row plus its debit and credit totals as header strings. load copies the rows,
 * adds those strings into grand totals, and returns everything in a ServiceResponse of kind
 * "list".
 */
package com.melrinia.support;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.DataLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ClientId;
import com.melrinia.sinker.util.ArraySort;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ClientBalanceLoader
    implements DataLoader {
    /**
     * SimpleDateFormat is not thread-safe, so loadBalances uses its own instance instead of this
     * shared one.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    @Override
    public ServiceResponse load(ServiceRequest3 request)
        throws SinkerException {
        // The client database comes from the "$client_db" parameter and is queried for all
        // ClientId objects further down.
        DatabaseConnection db = (DatabaseConnection)request.params.get("$client_db");
        ContentResult result = new ContentResult();
// получить параметры
        String bDate = null;
// Начальная дата
        String eDate = null;
// Конечная дата
        String currency = null;
// валюта счета
        HashSet ids = null;
// id клиентов
        Properties props = request.params;
        // BDATE is required: a missing or empty value stops the load with SinkerException code 4.
        if (((bDate = props.getProperty("BDATE")) == null) ||
            (bDate.length() == 0)) {
            throw new SinkerException(4, Messages.getMessage("bDateNotFound"));
        }
        // An empty EDATE or CURRENCY is turned into null, so later steps only test for null; a
        // null EDATE means the period runs up to today.
        if (((eDate = props.getProperty("EDATE")) != null) &&
            (eDate.length() == 0)) {
            eDate = null;
        }
        if (((currency = props.getProperty("CURRENCY")) != null) &&
            (currency.length() == 0)) {
            currency = null;
        }
// получить тип документа
        String typeName = props.getProperty("TYPE");
        if (typeName == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "TYPE"));
        }
// получить список id клиентов
        String clientIdList = props.getProperty("CLIENT_ID");
        // Ids are split on ';', so "12;34" gives {"12","34"}. Without CLIENT_ID the set stays
        // empty, which means every client; an empty CLIENT_ID string gives {""}, which matches no
        // client.
        ids = new HashSet();
        if (clientIdList != null) {
            String[] listedIds = clientIdList.split(";");
            for (int i = 0; i < listedIds.length; i++) {
                ids.add(listedIds[i]);
            }
        }
        result.header = new DefaultContent(typeName);
        result.header.add("CT", typeName);
        // When EDATE is absent the header shows today's date in dd.MM.yyyy, the same end date
        // loadBalances falls back to.
        if (eDate != null) {
            result.header.add("EDATE", eDate);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            result.header.add("EDATE", dateFormat.format(new Date()));
        }
        result.rows = new Vector();
        // Grand totals start at 0.00 with scale 2.
        BigDecimal credit = BigDecimal.valueOf(0, 2);
// сумма приходных операций
        BigDecimal debit = BigDecimal.valueOf(0, 2);
// сумма расходных операций
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        try {
            SortableObjectSet clients = db.query(new ObjectQuery(ClientId.class, null));
// поиск клиентов и их счетов
            Enumeration e = clients.enumerate();
            while (e.hasMoreElements()) {
                ClientId clId = (ClientId)e.nextElement();
                String clientId = Long.toString(clId.clientId);
                // A client outside a non-empty id list is skipped.
                if (!ids.isEmpty() && !ids.contains(clientId)) {
                    // список заранее заданный, а данный клиент
                    // отсутствует в нем
                    continue;
                }
                // A client whose sub-database is null is skipped without error.
                DatabaseConnection clientDb = Handler.getSubDatabase(clientId);
                if (clientDb == null) {
                    continue;
                }
// для данного клиента получить список его счетов
                Hashtable clientAccs = loadBalances(clientDb, bDate, eDate, currency, typeName);
                // Hashtable.elements has no defined order, so one client's account rows are
                // appended in hashtable order, not by their "0", "1", ... keys.
                Enumeration accountResults = clientAccs.elements();
                while (accountResults.hasMoreElements()) {
                    ContentResult accountResult = (ContentResult)accountResults.nextElement();
                    for (int i = 0; i < accountResult.rows.size(); i++) {
                        result.rows.addElement(accountResult.rows.elementAt(i));
                    }
                    DefaultContent payment = accountResult.header;
                    // CV and DV were written by loadBalances with the same '.' format, which new
                    // BigDecimal can parse; for example, accounts with "10.00" and "5.50" add
                    // 15.50 to credit.
                    credit = credit.add(new BigDecimal(payment.getValue("CV")));
                    debit = debit.add(new BigDecimal(payment.getValue("DV")));
                }
            }
            // The header is completed only after all clients are done, because CV and DV need the
            // full sums.
            result.header.add("BDATE", bDate);
            result.header.add("CV", format.format(credit));
            result.header.add("DV", format.format(debit));
            result.header.add("CURRENCY", currency);
        } catch (DocSyncException e) {
            String message = Messages.getMessage("ClientIdsNotFound");
            Handler.writeLog("ClientIdsLoader: " + message, e);
            throw new SinkerException(4, message, e);
        }
        return new ServiceResponse(request.uid, result, "list");
    }

    /**
     * обороты по счетам клиента за период
     */
    private Hashtable loadBalances(DatabaseConnection db, String bDate, String eDate,
        String iCurrency, String iType)
        throws SinkerException {
        // Results are keyed "0", "1", ... in the order accounts are added; an account that is
        // filtered out or has no entries takes no key.
        Hashtable result = new Hashtable();
// вытащить id счетов
        try {
            // The formatters are created per call. If eDate is null, the first kept account
            // replaces it with today's date, and the remaining accounts reuse that value.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            DecimalFormat format = new DecimalFormat();
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            format.setGroupingUsed(false);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format.setDecimalFormatSymbols(symbols);
            SortableObjectSet searchResult = db.query(new ObjectQuery(AccountInfo.class, null));
            Enumeration enumeration = searchResult.enumerate();
            int count = 0;
            while (enumeration.hasMoreElements()) {
                ContentResult accountResult = new ContentResult();
                accountResult.rows = new Vector();
                accountResult.header = new DefaultContent(iType);
// для каждого счета получить список транзакций за период
                AccountInfo info = (AccountInfo)enumeration.nextElement();
// проверка валюты счета
                String accCurrency = info.currency;
                // A null or "ALL" currency keeps every account; any other value keeps only
                // accounts with exactly that currency.
                if (iCurrency != null && !iCurrency.equals("ALL") &&
                    !accCurrency.equals(iCurrency)) {
                    // заданный фильтр по валюте, и счет не ей обслуживается
                    continue;
                }
                int accountId = info.id;
                String filter = "accountId=={0}";
                // The period starts at the later of BDATE and the account's opening date, so the
                // query never asks for entries from before the account existed.
                Date beginDate = dateFormat.parse(bDate);
                if (beginDate.before(info.openDate)) {
// счет открыт после начала периода
                    filter += " && date>='" + dateFormat.format(info.openDate) + "'";
                } else {
                    filter += " && date>='" + dateFormat.format(beginDate) + "'";
                }
                if (eDate == null) {
                    eDate = dateFormat.format(new Date());
                }
                // The end bound is exclusive and set to the day after eDate, so entries dated
                // eDate itself are included; Date normalises day+1 past the end of a month into
                // the next month.
                beginDate = dateFormat.parse(eDate);
                beginDate.setDate(beginDate.getDate() + 1);
                filter += " && date<'" + dateFormat.format(beginDate) + "'";
                // {0} is bound to the account id. getEntryClass picks the queried class, and its
                // objects must be AccountSaldo or a subclass, because they are cast to it below.
                SortableObjectSet entries =
                    db.query(new ObjectQuery(getEntryClass(), filter,
                    new Object[]{new Integer(accountId)}));
// посчитать сумму входящих и исходящих
                BigDecimal credit = BigDecimal.valueOf(0, 2);
// сумма приходных операций
                BigDecimal debit = BigDecimal.valueOf(0, 2);
// сумма расходных операций
                int qSize = entries.size();
                // Accounts with no entries are left out, which also keeps saldos[0] below from
                // being out of range.
                if (qSize == 0) {
// по данному счету не было оборотов
                    continue;
                }
                AccountSaldo[] saldos = new AccountSaldo[qSize];
                for (int i = 0; i < qSize; i++) {
                    AccountSaldo saldo = (AccountSaldo)entries.getObject(i);
                    // Null debit or credit amounts on an entry are left out of the sums.
                    if (saldo.sDebit != null) {
                        debit = debit.add(saldo.sDebit);
                    }
                    if (saldo.sCredit != null) {
                        credit = credit.add(saldo.sCredit);
                    }
                    saldos[i] = saldo;
                }
// отсортировать остатки
                ArraySort.sort(saldos);
// заполнить
                DefaultContent payment = new DefaultContent("doc/overturns");
                payment.add("NAME", Handler.getClientName(db));
                payment.add("BIC", info.bic);
                // The xiban value is shown when present; otherwise the plain account number is
                // used.
                payment.add("ACC", info.xiban == null ? info.account : info.xiban);
                payment.add("CURRENCY", info.currency);
                payment.add("D", format.format(debit));
                payment.add("C", format.format(credit));
                payment.add("IR", format.format(saldos[0].inSaldo));
                payment.add("OR", format.format(saldos[qSize - 1].outSaldo));
                // The formatted D and C strings are copied into the account header, where load
                // reads them back as DV and CV.
                accountResult.header.add("DV", (String)payment.getFieldValue("D"));
                accountResult.header.add("CV", (String)payment.getFieldValue("C"));
                accountResult.rows.addElement(payment);
                result.put(Integer.toString(count), accountResult);
                count += 1;
            }
            return result;
        } catch (Exception e) {
            Handler.writeLog("BalanceLoader: " + Messages.getMessage("CanNotGetBalance"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotGetBalance"), e);
        }
    }

    @Override
    public boolean isReusable() {
        // All per-call state is local to the methods, so one instance can serve many requests.
        return true;
    }

    /**
     * Subclasses can override this to query another entry class, which must still yield
     * AccountSaldo objects.
     */
    protected Class getEntryClass() {
        return AccountSaldo.class;
    }
}
