package com.melrinia.security.file.iit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * X.509. "Явное" тегирование структуры. Оборачивание {@link Encodable}
 * объекта: внешний заголовок (тэг и длина) в конструированной форме,
 * за которым следует полная кодировка вложенного значения.
 */
public final class ExplicitlyTagged extends ASN1Structure {

  /** Тэг данной сущности {@link TypeTag}.  */
  private final TypeTag tag;

  /** Форма {@link EncodingForm}. Конструированная. */
  private static EncodingForm encodingForm =
      EncodingForm.CONSTRUCTED;

  /** Сущность-потомок {@link Encodable}, обернутая объектом. */
  private final Encodable value;

  /**
   * Конструктор.
   * 
   * @param t {@link TypeTag}
   * @param val {@link Encodable}
   */
  public ExplicitlyTagged(final TypeTag t, final Encodable val) {
    // Both the tag and the wrapped value are required; null for either one fails here.
    Asn1Util.StreamUtils.require(t != null && val != null);
    this.value = val;
    this.tag = t;
  }

  /**
   * Геттер хранимого значения.
   * 
   * @return encodable value
   */
  public Encodable getValue() {
    return value;
  }

  @Override
  public TypeTag tag() {
    return tag;
  }

  @Override
  public void encode(final TypeTag type,
      final OutputStream out) throws IOException {
    // The value is encoded into a buffer first because the outer header needs its length before
    // any value byte is written. For example, a 3-byte inner encoding gets an outer header with
    // length 3.
    ByteArrayOutputStream bufferStream =
        new ByteArrayOutputStream();
    value.encode(bufferStream);
    byte[] encodedValue = bufferStream.toByteArray();
    // The outer header is always in constructed form, whatever form the inner value uses.
    new Asn1Reader(type, encodingForm,
        encodedValue.length).encode(out);
    out.write(encodedValue);
  }

  /**
   * Декодер {@link ExplicitDecoder}
   * 
   * @param tag тэг данной сущности
   * @param decoder Canonical decoder that is used to decode nested readers
   * @return {@link ExplicitDecoder}
   */
  public static ExplicitDecoder explicit(
      final TypeTag tag,
      final TypeReader decoder) {
    return new ExplicitDecoder(tag, decoder);
  }


  /**
   * Класс-декодер {@link ExplicitlyTagged}.
   */
  public static final class ExplicitDecoder
      implements TypeReader {

    /** Tag to be accepted. */
    private final TypeTag tag;

    /** DER decoder для значения, хранимого сущностью.  */
    private final TypeReader canonicalDecoder;

    /**
     * Конструктор.
     * 
     * @param t - Тип сущности {@link TypeTag}
     * @param decoder - DER decoder для значения, хранимого сущностью.
     */
    public ExplicitDecoder(final TypeTag t,
        final TypeReader decoder) {
      this.canonicalDecoder = decoder;
      this.tag = t;
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      // Only the exact tag given at construction is accepted.
      return tag.equals(arg);
    }

    @Override
    public Encodable decode(
        final InputStream in) throws IOException {
      return decodeWithTag(tag, in);
    }

    @Override
    public Encodable decodeWithTag(
        final TypeTag expectedTag,
        final InputStream in) throws IOException {
      try {
        Asn1Reader expected =
            new Asn1Reader(in);
        // The outer header must carry the expected tag in constructed form.
        expected.expect(expectedTag, EncodingForm.CONSTRUCTED);
        // The result carries this decoder's own tag, not expectedTag. A call with another tag
        // still yields an object tagged with the decoder's tag.
        ExplicitlyTagged result = new ExplicitlyTagged(tag,
            canonicalDecoder.decode(in));
        if (expected.length() == -1) {
          Asn1Reader actual =
              new Asn1Reader(in);
          if (!actual.isEndOfContents()) {
            throw new DecodingException(
                "No end-of-contents marker");
          }
        }
        return result;
      } catch (DecodingException e) {
        // Decoding errors are rewrapped with the ASN1Explicit context.
        throw new DecodingException(e, "ASN1Explicit");
      }
    }
  }

}
