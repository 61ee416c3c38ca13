package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Основа значений ASN.1: запись со своим тэгом и хэш по кодировке.
 */
public abstract class ASN1Structure implements Encodable {

  @Override
  public void encode(final OutputStream out) throws IOException {
    encode(tag(), out);
  }

  @Override
  public byte[] getEncoded() {
    return Asn1Util.StreamUtils.encode(this);
  }

  @Override
  public int hashCode() {
    return 31 + Arrays.hashCode(getEncoded());
  }
}
