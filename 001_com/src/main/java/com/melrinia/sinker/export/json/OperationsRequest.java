/*
 * Holds account statement request parameters, with an optional extended filter of string criteria.
 * validate needs the client id, account id and format, and compares the period dates only when
 * both are set.
 */
package com.melrinia.sinker.export.json;

import java.util.Date;

public class OperationsRequest {
    public Long clientId;
    public Long accountId;
    public Date beginDate;
    public Date endDate;
    public String format;
    public String columnSortState;
    public boolean external;
    public ExtendedFilterRequestData extendedFilter;

    public void validate() {
        if (clientId == null)
            throw new RuntimeException("Отсутствует идентификатор клиента");
        if (accountId == null)
            throw new RuntimeException("Отсутствует идентификатор счета");
        if (format == null)
            throw new RuntimeException("Не указан формат выписки");
        // When either date is null, no order check runs. Equal dates pass because before is
        // strict.
        if (endDate != null && beginDate != null) {
            if (endDate.before(beginDate))
                throw new RuntimeException("Дата начала получения выписки должна быть раньше даты окончания");
        }
    }

    /**
     * Every filter criterion is a plain String, including the amount bounds, so nothing here
     * parses or checks them.
     */
    public static class ExtendedFilterRequestData {
        public String corrName;
        public String corrBankBic;
        public String corrAcc;
        public String corrInn;
        public String amountFrom;
        public String amountTo;
        public String docNum;
        public String chargeKbk;
        public String operDetails;
        public String efName;
        public String efValue;
        public String efOperand;
        public String operType;
    }
}
