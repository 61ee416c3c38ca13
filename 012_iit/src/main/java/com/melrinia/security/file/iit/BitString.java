package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 BIT STRING: байты и число неиспользуемых битов последнего байта; декодер - Asn1Codec.
 */
public final class BitString extends ASN1Structure {

  /** Тэг BIT STRING. */
  public static final TypeTag defaultTag = new TypeTag(TypeTag.TagClass.UNIVERSAL, 3);

  /** Читатель BIT STRING. */
  public static final TypeReader decoder = new Asn1Codec();

  private final byte[] bytes;
  private final int unusedBits;

  public BitString(final byte[] bytes, final int unusedBits) {
    this.bytes = Asn1Util.StreamUtils.copy(bytes);
    this.unusedBits = unusedBits;
  }

  /** Строка из битов 0..length-1 набора (бит 0 - старший бит первого байта). */
  public BitString(final java.util.BitSet bits, final int length) {
    this.bytes = new byte[(length + 7) / 8];
    for (int i = bits.nextSetBit(0); i >= 0 && i < length; i = bits.nextSetBit(i + 1)) {
      this.bytes[i >>> 3] |= (byte) (0x80 >>> (i & 7));
    }
    this.unusedBits = this.bytes.length * 8 - length;
  }

  /** Биты строки как набор (бит 0 - старший бит первого байта). */
  public java.util.BitSet getBits() {
    java.util.BitSet result = new java.util.BitSet();
    for (int i = 0; i < bytes.length * 8 - unusedBits; i++) {
      if ((bytes[i >>> 3] & (0x80 >>> (i & 7))) != 0) {
        result.set(i);
      }
    }
    return result;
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
    return (BitString) Asn1Util.StreamUtils.decode(decoder, der);
  }
}
