/*
 * Holds an ASN.1 value of any type as its parsed header plus raw content bytes, and also keeps the
 * full header-plus-content encoding. The nested decoder accepts every tag, reads a header, then
 * reads exactly the declared number of content bytes into a new value. encode can write the same
 * content under a different tag, reusing the stored form.
 */
package com.melrinia.security.file.iit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Значение ASN.1 любого типа, хранимое как есть (тэг, длина, содержимое в DER).
 */
public final class AnyValue extends ASN1Structure {

  /** Декодер любого значения с определенной длиной. */
  public static final TypeReader reader = new AnyDecoder();

  /** Полная кодировка значения. */
  private final byte[] encoded;

  /** Заголовок значения. */
  private final Asn1Reader header;

  /** Содержимое без заголовка. */
  private final byte[] content;

  AnyValue(final Asn1Reader header, final byte[] content) {
    this.header = header;
    this.content = content;
    // The full encoding is built once here, so equals and getEncoded work from stored bytes
    // instead of re-encoding.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      header.encode(out);
      out.write(content);
    } catch (IOException e) {
      Asn1Util.StreamUtils.fail("exception while encoding ASN.1 header");
    }
    this.encoded = out.toByteArray();
  }

  @Override
  public TypeTag tag() {
    return header.tag();
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    // A new header is built from the caller's tag and the stored form and content length, so
    // re-tagging leaves the content bytes unchanged.
    new Asn1Reader(type, header.form(), content.length).encode(out);
    out.write(content);
  }

  @Override
  public byte[] getEncoded() {
    return Asn1Util.StreamUtils.copy(encoded);
  }

  @Override
  public boolean equals(final Object other) {
    // Equality compares the full encodings, so equal content under different tags is not equal.
    return other instanceof AnyValue && java.util.Arrays.equals(encoded, ((AnyValue) other).encoded);
  }

  @Override
  public String toString() {
    return header.tag() + " " + HashUtils.toHex(content);
  }

  /**
   * Декодер значения любого типа.
   */
  static final class AnyDecoder implements TypeReader {

    @Override
    public boolean accepts(final TypeTag tag) {
      // Every tag is accepted, so this reader can stand in for any field type.
      return true;
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      Asn1Reader header = new Asn1Reader(in);
      return read(header, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
      Asn1Reader header = new Asn1Reader(in);
      // The tag is checked before any content is read.
      header.expectTag(tag);
      return read(header, in);
    }

    private static Encodable read(final Asn1Reader header, final InputStream in) throws IOException {
      // Content is read into a single Java array, so lengths that are negative or above
      // Integer.MAX_VALUE are rejected; after this check the int cast cannot overflow.
      if (header.length() < 0 || header.length() > Integer.MAX_VALUE) {
        throw new DecodingException("Unsupported length for ANY: " + header.length());
      }
      byte[] content = new byte[(int) header.length()];
      Asn1Util.StreamUtils.readFully(content, in);
      return new AnyValue(header, content);
    }
  }

  /** Разбор значения из массива DER. */
  static AnyValue parse(final byte[] der) {
    // The cast holds because this reader only returns AnyValue instances.
    return (AnyValue) Asn1Util.StreamUtils.decode(reader, der);
  }

  /** Поток содержимого для разбора вложенных значений. */
  InputStream contentStream() {
    // A fresh stream is returned on each call, so nested parsing always starts at the first
    // content byte.
    return new ByteArrayInputStream(content);
  }
}
