/*
 * Working-day arithmetic in which Saturday and Sunday are holidays by default and a CalendarInfo
 * entry stored for a date flips that day's status. isHoliday runs one database query per call, so
 * nextWorkingDay and previousWorkingDay query once for each day they step over. countWorkingDays
 * counts weekdays in a range and then corrects the count with the holiday flag of the entries in
 * that range.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CalendarInfo;

import java.util.Calendar;
import java.util.Date;

public class WorkingDays {

    private static final String HOLIDAY_YES = "1";
    private static final String HOLIDAY_NO = "0";

    /**
     * Returns the same date when it is already a working day; otherwise it steps forward one day
     * at a time.
     */
    public static Date nextWorkingDay(Date date) throws ChainedException {
        while (isHoliday(date))
            date = DateUtils.addDays(date, 1);
        
        return date;
    }
    
    
    public static boolean isHoliday(Date date) throws ChainedException {
        Calendar day = DateUtils.startOfDay(date);
        
        ObjectQuery query = new ObjectQuery(CalendarInfo.class, "calendarDate == {0}");
        // The query is given the start of the day, matching calendar entries stored at
        // start of day.
        query.setParameter(0, day.getTime());
        
        boolean isStandardHoliday = day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
                day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        
        boolean m_exeptionDay;
        // Only exactly one matching entry counts as an exception. Zero entries or duplicates for
        // the same day leave the weekend rule unchanged.
        if (SinkerServer.getIbankDb().query(query).size() == 1) {
           m_exeptionDay =  true;
        }
        else {
           m_exeptionDay = false;
        }
        
        
        // A calendar entry for the day swaps its weekend/working status
        if (m_exeptionDay)
            isStandardHoliday = !isStandardHoliday;
        
        return isStandardHoliday;
    }

    /**
     * The search always begins on the day before, so the result is strictly earlier than date even
     * when date itself is a working day.
     */
    public static Date previousWorkingDay(Date date) throws ChainedException {
        Date day = DateUtils.addDays(date, -1);
        
        while (isHoliday(day))
            day = DateUtils.addDays(day, -1);
        
        return day;
    }
    
    
    public static boolean isWorkingDay(Date date) throws ChainedException {
         return !isHoliday(date);
    }
    
    /**
     * Counts over the half-open range from the start of date1 up to, but not including, date2. For
     * example, Monday to the following Monday gives 5 weekdays, and one entry flagged "1" in that
     * range brings the result to 4.
     */
    public static int countWorkingDays(Date date1, Date date2) throws ChainedException {
        Calendar day = DateUtils.startOfDay(date1);
        
        Calendar end = DateUtils.startOfDay(date2);
        
        int result = 0;
        
        while (day.before(end)) {
            int currentDay = day.get(Calendar.DAY_OF_WEEK);
            if (currentDay >= Calendar.MONDAY && currentDay <= Calendar.FRIDAY)
                result++;
            
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        // Unlike isHoliday, which flips on the presence of an entry, this correction uses each
        // entry's flag: entries marked "1" subtract one and entries marked "0" add one.
        result = result - countHolidays(date1, date2, true) 
                    + countHolidays(date1, date2, false);
        
        return result;
    }
    
    private static int countHolidays(Date date1, Date date2, boolean holiday) throws ChainedException {
        ObjectQuery query = new ObjectQuery(CalendarInfo.class, 
                "calendarDate >= {0} && calendarDate < {1} && holiday == {2}");
        query.setParameter(0, DateUtils.startOfDay(date1).getTime());
        query.setParameter(1, DateUtils.startOfDay(date2).getTime());
        // The flag is stored as the string "1" or "0", not as a boolean.
        query.setParameter(2, holiday ? HOLIDAY_YES : HOLIDAY_NO);
        
        return SinkerServer.getIbankDb().query(query).size();
    }

}
