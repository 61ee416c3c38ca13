package com.melrinia.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Matches a corrupted date: none at all, or one whose year lies outside 1900..2100.
 */
public class CorruptedDateMatcher implements Predicate {
    public boolean matches(Object obj) {
        if (!(obj instanceof Date)) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) obj);
        int year = calendar.get(Calendar.YEAR);
        return year < 1900 || year > 2100;
    }
}
