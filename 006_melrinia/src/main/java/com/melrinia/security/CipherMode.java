package com.melrinia.security;

/**
 * Тип режима блочного шифра
 *  
 */
enum CipherMode {
  /**
   * Режим ГОСТ 28147 с обратной связью по шифртексту (CFB)
   */
  GOST28147_CFB,
  /**
   * Режим ГОСТ 28147 с обратной связью по выходу (OFB)
   */
  GOST28147_OFB;

  /**
   * Returns a new array, so a caller that changes it does not affect other callers.
   */
  public static CipherMode[] copyValues() {
    return (CipherMode[]) values().clone();
  }
}
