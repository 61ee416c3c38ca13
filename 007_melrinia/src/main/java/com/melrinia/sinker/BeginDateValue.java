package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Дата начала договора: принимает даты строго позже заданной.
 */
class BeginDateValue implements Predicate {

    private Date date;

    public BeginDateValue( Date date ) {
        this.date = date;
    }

    public boolean matches( Object value ) {
        return ( (Date)value ).after( date );
    }
}
