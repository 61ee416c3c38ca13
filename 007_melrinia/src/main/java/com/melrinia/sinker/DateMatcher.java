package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Фильтр по дате: принимает заданную дату, а если она не задана - любую.
 */
class DateMatcher implements Predicate {

    private Date date;

    public DateMatcher( Date date ) {
        this.date = date;
    }

    public boolean matches( Object obj ) {
        return date == null || date.equals( obj );
    }
}
