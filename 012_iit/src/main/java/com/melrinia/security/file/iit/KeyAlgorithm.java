package com.melrinia.security.file.iit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 *
 * INTEGER:
 * используется для представления натуральных целых чисел.
 * <Tag> <length> <value>
 * Наследует {@link BigInteger} для простоты операций с числами.
 * Формат хранения отличается.
 * 
 */
public class KeyAlgorithm extends BigInteger implements Encodable {

  /**
   * Тэг данной сущности {@link TypeTag}.
   */
  public static final TypeTag tag =
      new TypeTag(TypeTag.TagClass.UNIVERSAL, 2);

  /**
   * Форма {@value encodingForm} для всех данных сущностей форма примитивная.
   */
  public static final EncodingForm encodingForm =
      EncodingForm.PRIMITIVE;

  /** Декодер. */
  public static final TypeReader decoder =
      new IntegerDecoder();
  
  /** Байтовое представление числа. */
  private byte[] encoded;

  /**
   * Конструктор.
   *
   * @param enc - Byte-array с значением типа
   */
  public KeyAlgorithm(final byte[] enc) {
    // enc is read as a big-endian two's-complement number. An empty array is rejected by
    // BigInteger.
    super(enc);
  }

  /**
   * Конструктор.
   *
   * @param value - значение типа
   */
  public KeyAlgorithm(final long value) {
    // For example, 255 becomes {0x00, 0xFF}, so its DER content is 2 bytes. The leading zero keeps
    // the value positive.
    super(BigInteger.valueOf(value).toByteArray());
  }

  /**
   * Конструктор.
   *
   * @param value - значение типа
   */
  public KeyAlgorithm(final BigInteger value) {
    super(value.toByteArray());
  }

  /**
   * Возвращает контент как байты.
   *
   * @return байты контента
   */
  private byte[] getContent() {
    // This is the minimal two's-complement form, computed once. The numeric value never changes,
    // so the cache stays valid. For example, 128 gives {0x00, 0x80}.
    if (encoded == null) {
      encoded = toByteArray();
    }
    return encoded;
  }

  @Override
  public TypeTag tag() {
    return tag;
  }

  @Override
  public final void encode(final OutputStream out)
      throws IOException {
    // This goes through tag(), so subclasses that override it encode with their own tag.
    encode(tag(), out);
  }
  
  @Override
  public final void encode(final TypeTag type,
      final OutputStream out) throws IOException {
    // The header length and the written content come from the same cached array, so they always
    // agree.
    new Asn1Reader(type, encodingForm, getContent().length)
        .encode(out);
    out.write(getContent());
  }

  /**
   * Декодировать {@link KeyAlgorithm} из массива байт-в формате DER.
   * 
   * @param der byte[] значение для декодирования
   * @return {@link KeyAlgorithm}
   */
  public static KeyAlgorithm decode(final byte[] der) {
    return (KeyAlgorithm) Asn1Util.StreamUtils.decode(decoder, der);
  }

  @Override
  public byte[] getEncoded() {
    return Asn1Util.StreamUtils.encode(tag(), this);
  }

  @Override
  public boolean equals(final Object arg) {
    // Only KeyAlgorithm instances can be equal. A plain BigInteger with the same value, or null,
    // gives false.
    if (!KeyAlgorithm.class.isInstance(arg)) {
      return false;
    }
    KeyAlgorithm other =
        (KeyAlgorithm) arg;
    // The tag takes part in equality, so a subclass with another tag differs even when the numbers
    // are equal.
    if (!tag().equals(other.tag())) {
      return false;
    }
    return Arrays.equals(
        this.getContent(), other.getContent());
  }

  @Override
  public int hashCode() {
    // This hashes the full encoding including the tag, matching equals, which compares both tag
    // and content.
    return 31 + Arrays.hashCode(Asn1Util.StreamUtils.encode(this));
  }

  /**
   * Декодер {@link KeyAlgorithm}.
   */
  public static class IntegerDecoder
      implements TypeReader {

    /** Конструктор. */
    public IntegerDecoder() {
      // super
    }

    /**
     * {@link TypeTag} сущности.
     * 
     * @return {@link TypeTag} данной сущности
     */
    protected TypeTag tag() {
      return KeyAlgorithm.tag;
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      return arg.equals(KeyAlgorithm.tag);
    }

    @Override
    public final Encodable decode(final InputStream in)
        throws IOException {
      // tag() can be overridden, so subclass decoders read their own tag through this final
      // method.
      return decodeWithTag(tag(), in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag type,
        final InputStream in)
            throws IOException {
      try {
        Asn1Reader header = new Asn1Reader(in);
        header.expect(type, encodingForm);
        // Zero-length contents are rejected, because BigInteger cannot be built from an empty
        // array.
        if (header.length() < 1) {
          throw new DecodingException(
              "Invalid 0 length for ASN1Integer");
        }
        byte[] encoded = readContents(header.length(), in);
        return new KeyAlgorithm(encoded);
      } catch (DecodingException e) {
        throw new DecodingException(e,
            "ASN1Integer");
      }
    }

    /**
     * Читает из потока содержимое заданной длины.
     *
     * @param length длина содержимого из заголовка
     * @param in поток
     * @return прочитанные байты
     * @throws IOException ошибка чтения или неверная длина
     */
    private static byte[] readContents(final long length,
        final InputStream in) throws IOException {
      // Declared lengths over Integer.MAX_VALUE cannot fit in one array and are rejected before
      // any read.
      if (length < 0 || length > Integer.MAX_VALUE) {
        throw new DecodingException("Invalid length: " + length);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The buffer is capped at 4096 bytes, so a large declared length allocates only as data
      // actually arrives.
      byte[] buffer = new byte[(int) Math.min(length, 4096)];
      long remaining = length;
      while (remaining > 0) {
        // read may return fewer bytes than asked, so the loop continues until the declared length
        // is consumed. Reaching end of stream first is an error.
        int n = in.read(buffer, 0,
            (int) Math.min(remaining, buffer.length));
        if (n == -1) {
          throw new DecodingException(
              "End-of-file reached while reading contents");
        }
        out.write(buffer, 0, n);
        remaining -= n;
      }
      return out.toByteArray();
    }
  }
}
