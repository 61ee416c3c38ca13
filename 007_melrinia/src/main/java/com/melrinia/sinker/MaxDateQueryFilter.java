/*
 * Serves as a predicate that accepts every date while remembering the latest one strictly before a
 * given date. matches always returns true; its only effect is updating maxDate. toString renders
 * the equivalent query text for logging.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Фильтр для получения даты, предшествующей данной
 */
class MaxDateQueryFilter implements Predicate {

    private Date beforeDate;

    private Date maxDate;

    private SimpleDateFormat dateFormat;

    public MaxDateQueryFilter( Date date ) {
        beforeDate = date;
        dateFormat = new SimpleDateFormat( "dd.MM.yyyy" );
    }

    /**
     * For beforeDate 10.03 and the inputs 05.03, 12.03 and 08.03, the first sets maxDate, the
     * second is skipped as not earlier, and the third replaces it, leaving 08.03. With a null
     * beforeDate nothing is recorded.
     */
    public boolean matches(Object obj ) {

        Date curDate = (Date)obj;

        if ( beforeDate == null ) {
            return true;
        }

        if ( curDate.getTime() >= beforeDate.getTime() ) {
            return true;
        }

        if ( maxDate == null ) {
            maxDate = curDate;

            return true;
        }

        if ( maxDate.getTime() < curDate.getTime() ) {
            maxDate = curDate;
        }

        return true;
    }

    @Override
    public String toString() {
        // The date is printed as dd.MM.yyyy, so the time of day is dropped from the text.
        StringBuilder sb = new StringBuilder( " {select max(date)");
        if ( beforeDate != null ){
            sb.append(" where date<").append(dateFormat.format(beforeDate));
        }
        sb.append('}');
        return sb.toString();
    }
}
