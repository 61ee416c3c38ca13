package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 BIT STRING: байты и число неиспользуемых битов последнего байта; декодер - Asn1Codec.
 */
public final class BitString extends ASN1Structure {

  /** Тэг BIT STRING. */
  public static final TypeTag defaultTag = new TypeTag(TypeTag.TagClass.UNIVERSAL, 3);

  private final byte[] bytes;
  private final int unusedBits;

  public BitString(final byte[] bytes, final int unusedBits) {
    this.bytes = Asn1Util.StreamUtils.copy(bytes);
    this.unusedBits = unusedBits;
  }

  public byte[] getBytes() {
    return Asn1Util.StreamUtils.copy(bytes);
  }

  public int getUnusedBits() {
    return unusedBits;
  }

  @Override
  public TypeTag tag() {
    return defaultTag;
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    new Asn1Reader(type, EncodingForm.PRIMITIVE, bytes.length + 1).encode(out);
    out.write(unusedBits);
    out.write(bytes);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof BitString && unusedBits == ((BitString) other).unusedBits
        && java.util.Arrays.equals(bytes, ((BitString) other).bytes);
  }

  /** Разбор BIT STRING из массива DER. */
  public static BitString parse(final byte[] der) {
    return (BitString) Asn1Util.StreamUtils.decode(new Asn1Codec(), der);
  }
}
