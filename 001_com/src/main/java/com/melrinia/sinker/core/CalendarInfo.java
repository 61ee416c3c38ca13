/*
 * Calendar day record with a holiday marker string.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class CalendarInfo extends JeevesOrm {
    
    public Date   calendarDate;
    public String holiday;
    
    @Override
    public String toString() {
        StringBuffer bdr = new StringBuffer();
        // calendarDate.toString() needs a non-null date; holiday may be null and then prints as
        // "null".
        bdr.append("calendarDate: ").append(calendarDate.toString())
                .append(" holiday: ").append(holiday);
        return bdr.toString();
    }

}
