package com.melrinia.security.file.iit;

/**
 * Исключение при неконсистентности расширения.
 */
public final class ExtensionException extends RuntimeException {

  /** Конструктор. */
  public ExtensionException() {
    // This exception is unchecked, so methods may throw it without declaring it.
    super();
  }

  /**
   * Конструктор
   * 
   * @param s строка сообщения.
   */
  public ExtensionException(final String s) {
    super(s);
  }

}
