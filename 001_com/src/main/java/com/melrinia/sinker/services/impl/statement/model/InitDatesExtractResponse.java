package com.melrinia.sinker.services.impl.statement.model;

import java.util.Date;

/**
 * Initial period of a statement request: its begin and end dates.
 */
public class InitDatesExtractResponse {

    private final Date beginDate;
    private final Date endDate;

    public InitDatesExtractResponse(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
