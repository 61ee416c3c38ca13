package com.melrinia.security.file.iit;

/**
 * Стандарт ASN.1 - формы кодировки значения, описанного
 * в текущем представлении. Является заголовком для TLV полей.
 */
public final class EncodingForm {

  /** Строковое представление. */
  private final String name;

  /** Кодировка является примитивной. */
  
  public static final EncodingForm PRIMITIVE =
    new EncodingForm("PRIMITIVE");

  /** Кодировка является конструированной. */
  public static final EncodingForm CONSTRUCTED =
      new EncodingForm("CONSTRUCTED");

  /** Конструктор приватный, в любом другом случае
   *  ошибка. 
   */
  private EncodingForm(final String value) {
    // The constructor is private, so only PRIMITIVE and CONSTRUCTED ever exist. That is why forms
    // can be compared with ==, as the decoders do.
    this.name = value;
  }

  @Override
  public String toString() {
    return name;
  }
}
