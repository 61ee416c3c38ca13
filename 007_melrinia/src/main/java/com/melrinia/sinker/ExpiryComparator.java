package com.melrinia.sinker;

import com.melrinia.ui.LimitPeriod;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Sorts limit periods by the duration they span, with the longest first.
 */
class ExpiryComparator implements Comparator {
    final AcceptLimitsReportLoader loader;

    ExpiryComparator(AcceptLimitsReportLoader alrl) {
        super();
        loader = alrl;
    }

    public int compareByDeadline(LimitPeriod lp1, LimitPeriod lp2) {
        // The arguments are swapped, which makes the order descending.
        return toDeadlineMillis(lp2).compareTo(toDeadlineMillis(lp1));
    }

    // длительность периода в миллисекундах, отсчитанная от начала эпохи
    private Long toDeadlineMillis(LimitPeriod lp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        int duration_units = lp.getDurationUnits();
        // The duration units are used as a Calendar field number. The offset is added to that
        // field, counting from epoch zero in the default time zone.
        cal.set(duration_units, cal.get(duration_units) + lp.getStartOffset());
        return cal.getTimeInMillis();
    }

    public int compare(Object o1, Object o2) {
        return compareByDeadline((LimitPeriod) o1, (LimitPeriod) o2);
    }
}
