/*
 * Orders LimitPeriod objects by a deadline computed from each period's start offset, with the
 * latest deadline first.
 */
package com.melrinia.sinker;

import com.melrinia.ui.LimitPeriod;

import java.util.Calendar;
import java.util.Comparator;

class ExpiryComparator implements Comparator {
    final AcceptLimitsReportLoader loader;

    ExpiryComparator(AcceptLimitsReportLoader alrl) {
        super();
        loader = alrl;
    }

    public int compareByDeadline(LimitPeriod period1, LimitPeriod period2) {
        // The arguments are swapped, so sorting with this comparator puts the larger deadline
        // first.
        return toDeadlineMillis(period2).compareTo(toDeadlineMillis(period1));
    }

    // длительность периода в миллисекундах, отсчитанная от начала эпохи
    private Long toDeadlineMillis(LimitPeriod period) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        int duration_units = period.getDurationUnits();
        // getDurationUnits is used as a Calendar field index, and the offset is added to that
        // field of the epoch date.
        cal.set(duration_units, cal.get(duration_units) + period.getStartOffset());
        return cal.getTimeInMillis();
    }

    public int compare(Object o1, Object o2) {
        return compareByDeadline((LimitPeriod) o1, (LimitPeriod) o2);
    }
}
