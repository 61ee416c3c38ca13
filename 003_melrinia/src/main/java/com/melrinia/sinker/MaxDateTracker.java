/*
 * Finds the latest date passed to it while a saldo query, built by AccountOperationsExtractor,
 * runs. formatMaxDate hands this tracker to buildSaldoQuery, runs the query, and formats the
 * collected maxDate, or returns "" if none was seen. matches rejects every record, so the query is
 * run only for this side effect.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;

import java.util.Date;

/**
 * Трекер для контроля максимальной даты, используемый в запросе сальдо
 */
public class MaxDateTracker implements Predicate {

    /**
     * maxDate is never reset, so a later formatMaxDate call on the same tracker keeps earlier
     * maxima.
     */
    private Date maxDate;
    final AccountOperationsExtractor loader;

    protected MaxDateTracker(AccountOperationsExtractor loader) {
        this.loader = loader;
    }

    // только запоминает максимальную дату, сами записи не отбираются
    @Override
    public boolean matches(Object obj) {
        Date date = (Date)obj;
        if (maxDate == null
                ||
            maxDate.getTime() < date.getTime())
            maxDate = date;
        return false;
    }


    public String formatMaxDate(DatabaseConnection databaseConnection, int lineNumber, String accounts) throws DocSyncException {
        // With null accounts, no query runs and the result is "".
        if (accounts == null)
            return "";
        databaseConnection.query(loader.buildSaldoQuery(lineNumber, accounts, this));
        return maxDate == null ? "" : AccountOperationsExtractor.formatDate(maxDate);
    }


}
