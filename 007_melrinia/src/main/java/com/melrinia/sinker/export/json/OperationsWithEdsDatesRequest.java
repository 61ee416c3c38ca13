/*
 * Holds a date range and an account id. validate names the first missing field among beginDate,
 * endDate and accountId in its exception, and then requires that beginDate is not after endDate.
 */
package com.melrinia.sinker.export.json;

import java.util.Date;

public class OperationsWithEdsDatesRequest {

    public Date beginDate;
    public Date endDate;
    public Long accountId;

    public void validate() {
        String fieldName = null;
        if (beginDate == null) {
            fieldName = "beginDate";
        }
        else if (endDate == null) {
            fieldName = "endDate";
        }
        else if (accountId == null) {
            fieldName = "accountId";
        }
        if (fieldName != null) {
            throw new RuntimeException("Отсутствует обязательный параметр: ''" + fieldName + "''");
        }
        // This is reached only when all three fields are set. Equal dates pass, since after is
        // strict.
        if (beginDate.after(endDate)) {
            throw new RuntimeException("Дата начала интервала для экспорта выписок с ЭП больше даты конца интервала");
        }
    }

}
