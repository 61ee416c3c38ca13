package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Дата заключения договора: принимает дату, равную заданной.
 */
class ConcludeDateValue implements Predicate {

    private Date date;

    public ConcludeDateValue( Date date ) {
        this.date = date;
    }

    public boolean matches( Object value ) {
        return value.equals( date );
    }
}
