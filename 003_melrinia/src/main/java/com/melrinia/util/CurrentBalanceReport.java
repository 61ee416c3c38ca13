/*
 * Builds a list report of account balances across several sub-databases. load takes the
 * semicolon-separated database ids from the IDS parameter and asks Handler for each database. It
 * appends the rows that collectBalances builds from each one, then adds a header with the current
 * date and time and the Filter value. collectBalances lists the accounts, optionally limited to
 * one currency, and uses loadSaldo to find each account's saldo at the date the LatestDateTracker
 * matched. A failure while collecting any one database ends the whole report with a
 * SinkerException.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.DataLoader;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CurrentBalanceReport implements DataLoader {

    /**
     * Holds no per-request state, so one instance can serve repeated loads.
     */
    public boolean isReusable() {
        return true;
    }

    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        ContentResult result = new ContentResult();
        result.rows = new Vector();
        Properties params = req.params;
        String ids_str = params.getProperty("IDS");
        // IDS is the only required parameter; without it the request fails with code 4.
        if (ids_str == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound",
                            "IDS"));
        }
        String filter = params.getProperty("Filter");
        String currency = params.getProperty("CURRENCY");
        StringTokenizer st = new StringTokenizer(ids_str, ";");
        while (st.hasMoreTokens()) {
            String id = st.nextToken();
            DatabaseConnection conn = Handler.getSubDatabase(id);
            // Ids for which Handler returns no database are skipped without an error, so a report
            // over unknown ids comes back with no rows.
            if (conn != null) {
                Vector balances = collectBalances(conn,currency);
                for (int i = 0; i < balances.size(); i++)
                    result.rows.addElement(balances.elementAt(i));
            }
        }
        // The header date is the moment the report is built, to the minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        result.header = new DefaultContent("");
        result.header.add("DATE", dateFormat.format(new Date()));
        result.header.add("Filter", filter);

        return new ServiceResponse(req.uid, result, "list");
    }

    private Vector collectBalances(DatabaseConnection conn, String currency)
            throws SinkerException {
        Vector result = new Vector();
        try {
            Calendar calendar = Calendar.getInstance();

            // Balances print with exactly two decimals, no grouping and a dot as the decimal
            // separator, whatever the default locale: 1234.5 becomes "1234.50".
            DecimalFormat format = new DecimalFormat();
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            format.setGroupingUsed(false);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format.setDecimalFormatSymbols(symbols);

            Vector accounts = findAccounts(conn, currency);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            for (int i = 0; i < accounts.size(); i++) {
                AccountInfo account = (AccountInfo) accounts.elementAt(i);
                SortableObjectSet saldos = loadSaldo(conn, account.id);
                // An account with no saldo rows still appears, with balance 0.00 and no D column.
                if (saldos.size() == 0) {
                    DefaultContent r = new DefaultContent("Cp1251");
                    r.add("NAME", Handler.getClientName(conn));
                    r.add("BIC", account.bic);
                    r.add("ACC", account.account);
                    r.add("B", "0.00");
                    r.add("CUR", account.currency);
                    result.addElement(r);
                } else {
                    // Takes the first saldo in the set; when the tracker matched a date, loadSaldo
                    // has re-queried for exactly that date, so every entry shares it.
                    AccountSaldo saldo = (AccountSaldo) saldos.getObject(0);
                    Date datef = saldo.date;
                    // Computes midnight of the day before the account opened: an account opened
                    // 15.03 at 10:30 gives 14.03 00:00:00.000. Milliseconds are cleared separately
                    // because the six-field set leaves them untouched, and the shared calendar is
                    // reset for each account.
                    calendar.setTime(account.openDate);
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE), 0, 0, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    Date date = calendar.getTime();
                    // The row is kept only when the saldo date is on or after that day. A saldo
                    // dated 14.03 00:00 passes; one dated 13.03 is dropped, and the account is
                    // left out of the report.
                    if (date.before(datef) || date.equals(datef)) {
                        DefaultContent r = new DefaultContent("Cp1251");
                        r.add("NAME", Handler.getClientName(conn));
                        r.add("BIC", account.bic);
                        r.add("ACC", account.account);
                        r.add("D", dateFormat.format(saldo.date));
                        r.add("B", format.format(saldo.outSaldo));
                        r.add("CUR", account.currency);
                        result.addElement(r);
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            Handler.writeLog("CurrentBalanceLoader: " + Messages.getMessage("MCanNotGetCurrentBalance"), ex);
            throw new SinkerException(4,
                    Messages.getMessage("MCanNotGetCurrentBalance"), ex);
        }
    }
    private Vector findAccounts(DatabaseConnection conn, String currency) throws DocSyncException {
        Vector result = new Vector();
	ObjectQuery query = null;
	// A null currency or "ALL" selects every account; any other value must equal the account's
	// currency field.
	if (currency != null && !currency.equals("ALL")) query = new ObjectQuery(AccountInfo.class, "currency=={0}", new Object[] { currency });
	else query = new ObjectQuery(AccountInfo.class, null);
        Enumeration e = conn.query(query).enumerate();
        while (e.hasMoreElements()) {
            result.addElement(e.nextElement());
        }
        return result;
    }
    /**
     * The first query lets the LatestDateTracker pick a date. If one was matched, the saldos are
     * re-queried for exactly that date; otherwise the first result is returned as it is.
     */
    private SortableObjectSet loadSaldo(DatabaseConnection conn, int acc_id)
            throws DocSyncException {
        // A new tracker for each call, because its latest field carries the date found by this
        // query into the follow-up query below.
        LatestDateTracker filter = new LatestDateTracker();
        ObjectQuery ra = new ObjectQuery(AccountSaldo.class,
                "(accountId == {0}) && (date match {1})");
        ra.setParameter(0, new Integer(acc_id));
        ra.setParameter(1, filter);

        SortableObjectSet balances = conn.query(ra);

        // Если найдена подходящая дата, запрашиваем остаток ровно на нее
        if (filter.latest != null) {
            ObjectQuery ra2 = new ObjectQuery(AccountSaldo.class,
                    "(accountId == {0}) && (date == {1})");
            ra2.setParameter(0, new Integer(acc_id));
            ra2.setParameter(1, filter.latest);
            balances = conn.query(ra2);
        }
        return balances;
    }
}
