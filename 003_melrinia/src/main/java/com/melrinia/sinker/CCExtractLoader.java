/*
 * Loads the card-account operations of one account for a date range, sorts them and returns them
 * as rows under a header with the account, period, opening and closing balances and the last
 * operation date. buildOperations drives the work and relies on inherited helpers to build the
 * filter, find boundary dates and saldo records and format values. The other overrides give the
 * base class what is specific to CCAccountOperation: the date field name, the saldo class, the
 * card and operation-type filter clauses, the text-filter column and parameter names, and the
 * saldo query.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.CCAccountOperation;
import com.melrinia.sinker.core.CCAccountSaldo;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class CCExtractLoader extends AccountOperationsExtractor {
    /**
     * Returned by getFilterFields and listed in the same order as FIELD_NAMES, whose entries are
     * the matching ObjectQuery parameter names.
     */
    private static final String[] DB_COLUMN_NAMES = new String[]{
            "CORR_NAME", "CORR_BANK_BIC", "CORR_INN", "CORR_ACC",
            "OPER_DESCRIPTION",
            };

    private static final String[] FIELD_NAMES = new String[]{
            "corrName", "corrBankBic", "corrInn", "corrAcc",
            "operDescription",
    };
    /**
     * Returned by getDateFieldName, while buildSaldoQuery writes the same name into its query
     * text, so a rename has to change both.
     */
    private String DATE_FIELD = "transactionDate";

    @Override
    protected ContentResult buildOperations(DatabaseConnection con, String start_date, String end_date, String ext,
                                            AccountInfo ai, DefaultContent filters) throws
            SinkerException {
        ContentResult info = new ContentResult();
        try {
            // An open-ended period ends today, so end_date is never null below, where it feeds the
            // "ED" header and the closing balance.
            if (end_date == null)
                end_date = formatDate(new Date());
            String query = buildFilter(start_date, end_date, filters);
            // The account id is bound as the first positional parameter of the filter string built
            // above.
            ObjectQuery oq = new ObjectQuery(CCAccountOperation.class, query, new Object[]{new Integer(ai.id)});

            // Wildcard text parameters are added only when filter content was supplied.
            if (filters != null)
                addWildcardParams(oq, filters);

            SortableObjectSet oset = con.query(oq);
            Vector vc = new Vector(oset.size());
            int setSize = oset.size();
            CCAccountOperation[] opers = new CCAccountOperation[setSize];
            for (int i = 0; i < setSize; i++) {
                opers[i] = (CCAccountOperation) oset.getObject(i);
            }
            // IDs are given after sorting, so "ID" values 0, 1, 2… follow the sorted order and not
            // the order the query returned.
            ArraySort.sort(opers);
            for (int i = 0; i < opers.length; i++) {
                DefaultContent oper = opers[i].toDefaultContent(ai.account, opers[i].date, decimalFormat);
                oper.add("CUR", ai.currency);
                oper.add("ID", Integer.toString(i));
                vc.addElement(oper);
            }
            // Either boundary date may come back null, and each null case is handled separately
            // below.
            Date sd = findStartDate(con, ai.id, start_date);
            Date ed = findEndDate(con, ai.id, end_date);
            info.header = new DefaultContent(ext);
            info.header.add("AC", ai.account);
            info.header.add("CT", ext);

            BigDecimal openSaldo;
            // With no start boundary found, the account's stored opening saldo is used as the
            // opening balance.
            if (sd == null)
                openSaldo = ai.openSaldo;
            else {
                // Otherwise the nearest saldo record for sd is passed on together with the
                // requested start date, or null when no start was given.
                AccountSaldo furthestOpenSaldo = findSaldo(con, ai.id, sd);
                openSaldo = getOpeningSaldo(furthestOpenSaldo, sd,
                                            start_date == null ? null : parseDate(start_date));
            }

            BigDecimal closingSaldo;
            // With no end boundary found, the closing balance equals the opening balance.
            if (ed == null)
                closingSaldo = openSaldo;
            else {
                AccountSaldo furthestClosingSaldo = findSaldo(con, ai.id, ed);
                closingSaldo = getClosingSaldo(furthestClosingSaldo, ed, parseDate(end_date));
            }

            // "BD" is the requested start if given, else the formatted sd, else an empty string
            // when neither exists.
            info.header.add("BD", start_date == null ? sd == null ? "" : formatDate(sd) : start_date);
            info.header.add("ED", end_date);
            info.header.add("IB", decimalFormat.format(openSaldo));
            info.header.add("OB", decimalFormat.format(closingSaldo));
            MaxDateTracker tracker = new MaxDateTracker(this);
            String last_oper_date = tracker.formatMaxDate(con, ai.id, start_date);

            info.header.add("LOD", last_oper_date);
            info.rows = vc;
            return info;
        }
        catch (Exception ex) {
            // Any failure is logged and rethrown as SinkerException code 4 with the original
            // exception kept as its cause.
            Handler.writeLog("CCExtractLoader: " + Messages.getMessage("CanNotGetCCOpers"), ex);
            throw new SinkerException(4, Messages.getMessage("CanNotGetCCOpers"), ex);
        }
    }

    @Override
    protected String getDateFieldName() {
        return DATE_FIELD;
    }

    @Override
    protected Class getSaldoType() {
        return CCAccountSaldo.class;
    }

    @Override
    protected String applyCardFilter(String cardFilter, String query) {
        // A cardFilter of "TRUE" in any letter case adds " && cardId> 0". Any other non-null
        // value, such as "false", adds " && cardId= 0", and null leaves the query unchanged.
        if (cardFilter != null)
            query += " && cardId" + (("TRUE".equalsIgnoreCase(cardFilter)) ?
                    ("> 0") : ("= 0"));
        return query;
    }

    @Override
    protected String applyOperTypeFilter(String operTypeFilter, String query) {
        // "-1" keeps operation types -1 and -2. Any other non-null value keeps types 1 and 2, and
        // null adds no clause.
        if (operTypeFilter != null)
            if (operTypeFilter.equals("-1"))
                query = query + " && (operType==\"-1\" || operType==\"-2\")";
            else
                query = query + " && (operType==\"1\" || operType==\"2\")";
        return query;
    }

    /**
     * Возвращает имена полей в БД, по которым выполняется фильтрация.
     */
    @Override
    protected String[] getFilterFields() {
        return DB_COLUMN_NAMES;
    }

    /**
     * Возвращает имена переменных-параметров фильтрации для ObjectQyery.
     */
    @Override
    protected String[] getFilterParams() {
        return FIELD_NAMES;
    }

    @Override
    protected ObjectQuery buildSaldoQuery(int accountId, String savedQuery, MaxDateTracker tracker)
            throws DocSyncException {
        // Selects the account's operations dated before savedQuery, which is spliced into the text
        // between quotes and not bound as a parameter. Only types 1 and -1 are included, and the
        // dates must match the tracker bound as {1}.
        ObjectQuery saldoQuery = new ObjectQuery(CCAccountOperation.class,
                                                   "accountId=={0}" +
                                                   " && transactionDate<'" + savedQuery + "'" +
                                                   " && operType in (\"1\", \"-1\")" +
                                                   " && transactionDate match {1}"

                );
        saldoQuery.setParameter(0, Integer.valueOf(accountId));
        saldoQuery.setParameter(1, tracker);
        return saldoQuery;
    }

}
