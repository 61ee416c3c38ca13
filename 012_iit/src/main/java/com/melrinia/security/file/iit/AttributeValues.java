package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ASN.1 SET OF: значения одного типа в порядке записи.
 */
public final class AttributeValues extends ASN1Structure {

  /** Тэг SET. */
  public static final TypeTag tag = new TypeTag(TypeTag.TagClass.UNIVERSAL, 17);

  private final List<Encodable> values = new ArrayList<Encodable>();

  public void add(final Encodable value) {
    values.add(value);
  }

  public Encodable get(final int index) {
    return values.get(index);
  }

  public int size() {
    return values.size();
  }

  @Override
  public TypeTag tag() {
    return tag;
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    for (Encodable value : values) {
      value.encode(body);
    }
    new Asn1Reader(type, EncodingForm.CONSTRUCTED, body.size()).encode(out);
    body.writeTo(out);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof AttributeValues && values.equals(((AttributeValues) other).values);
  }

  @Override
  public String toString() {
    return values.toString();
  }

  /**
   * Декодер SET OF с заданным декодером элементов.
   */
  public static final class Reader implements TypeReader {
    private final TypeReader elementReader;

    public Reader(final TypeReader elementReader) {
      this.elementReader = elementReader;
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      return tag.equals(arg);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      return decodeWithTag(tag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag type, final InputStream in) throws IOException {
      AnyValue set = (AnyValue) AnyValue.reader.decodeWithTag(type, in);
      InputStream body = set.contentStream();
      AttributeValues result = new AttributeValues();
      while (body.available() > 0) {
        result.add(elementReader.decode(body));
      }
      return result;
    }
  }
}
