package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Дата окончания договора: принимает даты строго раньше заданной.
 */
class EndDateValue implements Predicate {

    private Date date;

    public EndDateValue( Date date ) {
        this.date = date;
    }

    public boolean matches( Object value ) {
        return ( (Date)value ).before( date );
    }
}
