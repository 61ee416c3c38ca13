/*
 * Lists deposit notification kinds, each pairing a numeric code from 0 to 4 with a Russian
 * description. toString returns that description, and valueOf(int) resolves a kind back from its
 * code.
 */
package com.melrinia.ui;

public enum DepositEventType {

  INVESTMENT_OPENED(0, "Об открытии депозита"),
  MIN_BALANCE_OPENED(1, "Об установке неснижаемого остатка"),
  INTEREST_ACCRUED(2, "О начислении процентов по депозиту"),
  ALLOCATION_TERM_EXPIRED(3, "Об окончании срока размещения"),
  INVESTMENT_TERMS_CHANGED(4, "Об изменении условий размещения");

  private int code;
  private String description;

  DepositEventType(int code, String description) {
    this.code = code;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return description;
  }

  /**
   * Linear scan over values(): valueOf(2) returns INTEREST_ACCRUED, while an unknown code such as
   * 7 throws IllegalArgumentException instead of returning null.
   */
  public static DepositEventType valueOf(int code) {
    DepositEventType[] values = DepositEventType.values();
    for (DepositEventType next : values) {
      if (next.getCode() == code)
        return next;
    }
    throw new IllegalArgumentException("Неизвестный код вида документа: " + code);
  }
}
