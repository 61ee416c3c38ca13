package com.melrinia.sinker.accept_criterion;

/**
 * Виды документов, к которым могут применяться лимиты.
 */
public enum LimitDocType {

  /**
   * Для всех документов
   */
  COMMON("all"),

  /**
   * Для рублёвых платёжных документов
   */
  PAYMENT("doc/payment"),

  /**
   * Для валютных платёжных документов
   */
  CURRENCY_PAYMENT("doc/currency_payment");

  private final String docType;

  LimitDocType(final String docType) {
    this.docType = docType;
  }

  /**
   * Exact, case-sensitive match against the stored strings; null or an unknown value throws
   * IllegalArgumentException.
   */
  public static LimitDocType fromDocType(final String docType) {
    for (final LimitDocType docTypeEnum : LimitDocType.values()) {
      // Calling equals on the constant's own string keeps a null argument from raising
      // NullPointerException before the exception below.
      if (docTypeEnum.docType.equals(docType)) {
        return docTypeEnum;
      }
    }
    throw new IllegalArgumentException("Неизвестное строковое значение типа документа, на который распространяются лимиты: " + docType);
  }

  public final String getDocType() {
    return docType;
  }

}
