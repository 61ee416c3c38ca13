package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;

/**
 * Декодер одного типа ASN.1 из потока DER.
 */
public interface TypeReader {

  /** Принимает ли декодер значение с этим тэгом. */
  boolean accepts(TypeTag tag);

  /** Читает значение с тэгом типа. */
  Encodable decode(InputStream in) throws IOException;

  /** Читает значение с заданным тэгом. */
  Encodable decodeWithTag(TypeTag tag, InputStream in) throws IOException;
}
