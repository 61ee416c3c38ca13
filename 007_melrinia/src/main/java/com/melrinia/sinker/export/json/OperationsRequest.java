/*
 * Holds a statement request for one client account, with an optional date range and an optional
 * nested extended filter. validate requires clientId, accountId and format, and throws on the
 * first one missing, while either date may be null.
 */
package com.melrinia.sinker.export.json;

import java.util.Date;

public class OperationsRequest {

    public Long clientId;
    public Long accountId;
    public Date beginDate;
    public Date endDate;
    public String format;
    public ExtendedFilterRequestData extendedFilter;
    public String columnSortState;
    /**
     * Both flags are primitives that default to false, and validate checks neither of them.
     */
    public boolean isExternal;
    public boolean external;

    public void validate() {
        if (clientId == null) {
            throw new RuntimeException("Отсутствует идентификатор клиента");
        }
        if (accountId == null) {
            throw new RuntimeException("Отсутствует идентификатор счета");
        }
        if (format == null) {
            throw new RuntimeException("Не указан формат выписки");
        }
        // Order is checked only when both dates are given. Equal dates pass, since before is
        // strict.
        if (endDate != null && beginDate != null) {
            if (endDate.before(beginDate)) {
                throw new RuntimeException("Дата начала получения выписки должна быть раньше даты окончания");
            }
        }
    }

  /**
   * Every filter value, including the amount bounds, is kept as text. validate does not look into
   * this object, so a null extendedFilter passes.
   */
  public static class ExtendedFilterRequestData {
      public String amountFrom;
      public String amountTo;
      public String corrName;
      public String corrBankBic;
      public String corrAcc;
      public String corrInn;
      public String docNum;
      public String chargeKbk;
      public String operDetails;
      public String efName;
      public String efValue;
      public String efOperand;
      public String operType;

      public ExtendedFilterRequestData() {
      }
  }
}
