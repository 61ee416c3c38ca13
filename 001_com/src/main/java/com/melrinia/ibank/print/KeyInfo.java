/*
 * Holds a begin date, an end date and an optional ownerFio string, all set once in the
 * constructor; the two-argument constructor passes null for ownerFio, and the getters return the
 * stored Date objects.
 */
package com.melrinia.ibank.print;

import java.util.Date;

public class KeyInfo {
    private final Date beginDate;
    private final Date endDate;
    private final String ownerFio;

    public KeyInfo(final Date beginDate, final Date endDate) {
        this(beginDate, endDate, null);
    }

    public KeyInfo(final Date beginDate, final Date endDate, final String ownerFio) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.ownerFio = ownerFio;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getOwnerFio() {
        return ownerFio;
    }
}
