package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Ищет ближайшие к заданной даты остатков: последнюю раньше нее и первую позже.
 * Принимает все объекты.
 */
class SaldoDateMatch implements Predicate {

    private Date date;

    private Date previousDate;

    private Date nextDate;

    public SaldoDateMatch( Date date ) {
        this.date = date;
    }

    public Date getPreviousDate() {
        return previousDate;
    }

    public Date getNextDate() {
        return nextDate;
    }

    public boolean matches( Object obj ) {
        Date curDate = (Date)obj;
        if ( curDate.before( date ) ) {
            if ( previousDate == null || previousDate.before( curDate ) )
                previousDate = curDate;
        }
        else if ( curDate.after( date ) ) {
            if ( nextDate == null || nextDate.after( curDate ) )
                nextDate = curDate;
        }
        return true;
    }
}
