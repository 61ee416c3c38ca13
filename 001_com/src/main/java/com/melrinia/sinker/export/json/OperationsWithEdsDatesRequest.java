/*
 * Holds the date range and account for an export request. validate reports the first missing
 * parameter, in the order beginDate, endDate, accountId, then rejects a begin date after the end
 * date.
 */
package com.melrinia.sinker.export.json;

import java.util.Date;

public class OperationsWithEdsDatesRequest {
    public Date beginDate;
    public Date endDate;
    public Long accountId;

    public void validate() {
        String error = null;
        if (beginDate == null) error = "beginDate";
        else if (endDate == null) error = "endDate";
        else if (accountId == null) error = "accountId";
        if (error != null) throw new RuntimeException("Отсутствует обязательный параметр: ''" + error + "''");

        // Reached only when all three values are set, so neither date is null here. A range of one
        // day passes.
        if (beginDate.after(endDate)) throw new RuntimeException("Дата начала интервала для экспорта выписок с ЭП больше даты конца интервала");
    }
}
