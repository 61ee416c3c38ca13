package com.melrinia.security;

/**
 * Тип подписи
 *  
 */
enum SignatureType {
  /**
   * Стандарт подписи Украины ДСТУ 4145.
   */
  DSTU4145,
  /**
   * Стандарт подписи РФ ГОСТ Р 34.10.
   */
  GOST3410;

  /**
   * Returns a new array, so a caller that changes it does not affect other callers.
   */
  public static SignatureType[] copyValues() {
    return values().clone();
  }
}
