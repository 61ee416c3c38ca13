package com.melrinia.sinker.core.sign;

/**
 * Decides whether signing rules are looked up by account or by document type.
 */
public enum SignCategory {

  /**
   * Всегда платежные документы.
   */
  PAYMENT,

  /**
   * Всегда неплатежные документы.
   */
  NON_PAYMENT,

  /**
   * Для таких документов логика определения платный документ или неплатный находится в программном коде.
   */
  MIXED

}
