package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Запоминает самую раннюю из перебираемых дат, начиная с заданной (если она задана).
 * Принимает все объекты.
 */
class MinDateCollector implements Predicate {

    private Date minDate;

    public MinDateCollector( BalanceLoader loader, Date date ) {
        this.minDate = date;
    }

    public Date getMinDate() {
        return minDate;
    }

    public boolean matches( Object obj ) {
        Date curDate = (Date)obj;
        if ( minDate == null || curDate.before( minDate ) )
            minDate = curDate;
        return true;
    }
}
