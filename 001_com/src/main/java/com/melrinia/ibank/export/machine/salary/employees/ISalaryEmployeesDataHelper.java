/*
 * Names the keys of a client data map and declares two lookups that may throw any Exception:
 * client details, and a card type map shaped like the one the CSV exporter uses.
 */
package com.melrinia.ibank.export.machine.salary.employees;

import java.util.Map;

public interface ISalaryEmployeesDataHelper {
  public static final String FORMING_DATE = "FORMING_DATE";
  public static final String SALARY_AGREEMENT_NUM = "AGREEMENT_NUM";
  public static final String SALARY_AGREEMENT_DATE = "AGREEMENT_DATE";
  public static final String INN = "INN";
  public static final String NAME = "NAME";
  public static final String CARD_TYPE_FIELD_ID = "0";
  public static final String CARD_FIELD_ID = "id";

  public Map<String, String> getClientData() throws Exception;

  public Map<String, String> getCardsType() throws Exception;
}
