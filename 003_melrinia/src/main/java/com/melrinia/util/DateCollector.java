/*
 * Predicate that never matches; each call formats its Date argument as dd.MM.yyyy and records it
 * in dates, where equal days collapse into one key.
 */
package com.melrinia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class DateCollector
implements Predicate {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public Hashtable dates = new Hashtable();

    @Override
    public boolean matches(Object object) {
        Date date = (Date)object;
        String string = this.dateFormat.format(date);
        this.dates.put(string, string);
        return false;
    }

    public Hashtable getDates() {
        return this.dates;
    }
}
