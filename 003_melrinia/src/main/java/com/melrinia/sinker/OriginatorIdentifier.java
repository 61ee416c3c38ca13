/*
 * Runs dates through a predicate that accepts every value and, as a side effect, records the dates
 * nearest a reference date; callers read them afterwards through getBeforeDate and getAfterDate.
 * Without a reference date, only beforeDate is set, and it holds the earliest date seen.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

class OriginatorIdentifier implements Predicate {

    private Date referenceDate;
    private Date beforeDate;
    private Date afterDate;

    public OriginatorIdentifier(Date referenceDate) {
        this.referenceDate = referenceDate;
    }

    /**
     * Returns null until matches has stored a date in this slot.
     */
    public Date getBeforeDate() {
        return beforeDate;
    }

    public Date getAfterDate() {
        return afterDate;
    }

    @Override
    public boolean matches(Object obj) {
        // A non-Date argument fails here with ClassCastException.
        Date date = (Date) obj;

        // møîęíî ňîëüęî ďîäîěíčňü...
        if (referenceDate == null) {
            if (beforeDate == null) { // íŕ÷ŕëüíîĺ çíŕ÷ĺíčĺ
                beforeDate = date;
            } else if (beforeDate.getTime() > date.getTime()) {
                beforeDate = date;
            }
        } else {

            // A date equal to the reference passes both tests and is not recorded. For example,
            // with reference 10.01 and dates 05.01, 08.01, 12.01 and 15.01, beforeDate ends at
            // 08.01 and afterDate at 12.01.
            if (date.getTime() < referenceDate.getTime()) {
                if (beforeDate == null) { // íŕ÷ŕëüíîĺ çíŕ÷ĺíčĺ
                    beforeDate = date;
                } else if (beforeDate.getTime() < date.getTime()) {
                    beforeDate = date;
                }
            } else if (date.getTime() > referenceDate.getTime()) {
                if (afterDate == null) { // íŕ÷ŕëüíîĺ çíŕ÷ĺíčĺ
                    afterDate = date;
                } else if (afterDate.getTime() > date.getTime()) {
                    afterDate = date;
                }
            }
        }

        // Always true, so used as a filter it keeps every date; the useful result is the two
        // recorded dates.
        return true;
    }
}
