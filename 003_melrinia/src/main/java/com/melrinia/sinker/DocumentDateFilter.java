/*
 * Predicate over table rows that keeps rows whose header date is not earlier than a threshold
 * date. matches takes the text between "1=" and "2=" in field H, drops a leading @ and parses it
 * as dd.MM.yyyy HH:mm. On a match it raises the threshold to that date, so over successive calls
 * only rows in non-decreasing date order pass. toString renders the current threshold.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.Predicate;
import com.melrinia.sinker.core.Table;

import java.text.SimpleDateFormat;
import java.util.Date;

class DocumentDateFilter implements Predicate {
    private Date date;

    /**
     * Constructor for DocumentDateFilter.
     *
     * @param date
     */
    public DocumentDateFilter(Date date) {
        super();
        this.date = date;
    }

    /**
     * Returns the date.
     *
     * @return Date
     */
    public Date getDate() {
        return date;
    }

    private Date parsedDate = new Date();

    /*
     * (non-Javadoc)
     *
     * @see com.melrinia.util.Predicate#matches(Object)
     */
    @Override
    public boolean matches(Object obj) {
        String header = ((Table) obj).get("H");
        if (header == null || header.length() == 0) return false;

        header = header.substring(header.indexOf("1=") + 2,
                header.indexOf("2=")).trim();

        if (header.startsWith("@")) {
            header = header.substring(1);
        }

        try {
            parsedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm")
                    .parse(header);
        } catch (Exception e) {
            Handler.writeLog("DocumentCreator: "
                    + Messages.getMessage("CanNotCreateDocument"), e);
        }

        // If parsing failed, parsedDate keeps the value from the previous call, or the
        // construction time on the first call.
        if (parsedDate.getTime() < date.getTime()) return false;

        date = parsedDate;
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        return format.format(date) + "<create_date_doc<=MAX(create_date_doc)";
    }
}
