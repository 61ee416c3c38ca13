package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Набор атрибутов (SET OF Attribute) с типом элементов, заданным подклассом.
 */
public abstract class AbstractAttributes extends ASN1Structure {

  /** Атрибуты. */
  protected final AttributeValues set;

  /** Класс набора (для сравнения наборов разных типов). */
  private final Class type;

  protected AbstractAttributes(final Class type) {
    this(new AttributeValues(), type);
  }

  protected AbstractAttributes(final AttributeValues untyped, final Class type) {
    this.set = untyped;
    this.type = type;
  }

  public int size() {
    return set.size();
  }

  public Encodable get(final int index) {
    return set.get(index);
  }

  @Override
  public TypeTag tag() {
    return AttributeValues.tag;
  }

  @Override
  public void encode(final TypeTag tagType, final OutputStream out) throws IOException {
    set.encode(tagType, out);
  }

  @Override
  public boolean equals(final Object other) {
    return other != null && other.getClass() == getClass() && type == ((AbstractAttributes) other).type
        && set.equals(((AbstractAttributes) other).set);
  }

  /**
   * Декодер набора: читает SET OF элементов; подкласс оборачивает результат в свой тип.
   */
  abstract static class Reader implements TypeReader {
    /** Декодер нетипизированного набора. */
    protected final TypeReader setReader;

    protected Reader(final TypeReader elementReader) {
      this.setReader = new AttributeValues.Reader(elementReader);
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      return AttributeValues.tag.equals(arg);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      return decodeWithTag(AttributeValues.tag, in);
    }
  }
}
