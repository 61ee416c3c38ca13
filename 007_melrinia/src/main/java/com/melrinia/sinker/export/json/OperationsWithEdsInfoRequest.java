package com.melrinia.sinker.export.json;

import java.util.Date;

public class OperationsWithEdsInfoRequest {

    public Date saldoDate;
    public Long accountId;

    /**
     * Reports only the first missing field, in the order saldoDate, accountId.
     */
    public void validate() {
        String fieldName = null;
        if (saldoDate == null) {
            fieldName = "saldoDate";
        }
        else if (accountId == null) {
            fieldName = "accountId";
        }
        if (fieldName != null) {
            throw new RuntimeException("Отсутствует обязательный параметр: ''" + fieldName + "''");
        }
    }

}
