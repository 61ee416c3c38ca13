package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Значение ASN.1, которое пишется в форме DER.
 */
public interface Encodable {

  /** Тэг значения по умолчанию. */
  TypeTag tag();

  /** Запись значения со своим тэгом. */
  void encode(OutputStream out) throws IOException;

  /** Запись значения с заданным тэгом (неявное тэгирование). */
  void encode(TypeTag type, OutputStream out) throws IOException;

  /** Кодировка DER со своим тэгом. */
  byte[] getEncoded();
}
