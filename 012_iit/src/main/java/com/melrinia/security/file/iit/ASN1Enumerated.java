package com.melrinia.security.file.iit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ASN1Enumerated:
 * используется для представления именованных целых значений.
 * Представление подобно ASN1Integer.
 */
public final class ASN1Enumerated extends KeyAlgorithm {

  /** Тэг данной сущности {@link TypeTag}.  */
  public static final TypeTag tag2 =
      new TypeTag(TypeTag.TagClass.UNIVERSAL, 10);
/**
 * This shared decoder reads tag 10 instead of the INTEGER tag, but keeps the INTEGER content
 * rules.
 */
private static TypeReader decoder2 = new EnumeratedDecoder();


  @Override
  public TypeTag tag() {
		// Overriding tag() makes the inherited encode(out), equals and hashCode use tag 10. An
		// ENUMERATED therefore never equals an INTEGER of the same value.
		return tag2;
	}
  
  ASN1Enumerated(final byte[] enc) {
    super(enc);
  }

  /**
   * Декодирует объект {@link ASN1Enumerated} из массива байт в кодировке DER. 
   * 
   * @param der массив байт
   * @return изначальный объект
   */
  public static ASN1Enumerated decode2(final byte[] der) {
    return (ASN1Enumerated) Asn1Util.StreamUtils.decode(
        decoder2, der);
  }

  /**
   * Обертка для энкодинга.
   * 
   * @return Массив байт DER-кодировки
   */
  @Override
  public final byte[] getEncoded() {
    return Asn1Util.StreamUtils.encode(tag2, this);
  }

  /**
   * Класс Enumerated-декодера.  
   */
  public static final class EnumeratedDecoder extends IntegerDecoder {

    /**
     * Конструктор.
     */
	    public EnumeratedDecoder() {
      // super
    }

    /**
     * The final decode(in) in IntegerDecoder calls this method, so plain decoding expects tag 10.
     */
    @Override
    protected TypeTag tag() {
      return tag2;
    }

    @Override
    public boolean accepts(final TypeTag type) {
      return type.equals(tag2);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag type,
        final InputStream in) throws IOException {
      try {
        Asn1Reader header = new Asn1Reader(in);
        header.expect(type, encodingForm);
        // Zero-length contents are rejected, because BigInteger cannot be built from an empty
        // array.
        if (header.length() < 1) {
          throw new DecodingException(
              "Invalid 0 length for ENUMERATED");
        }
        byte[] encoded = readContents(header.length(), in);
        return new ASN1Enumerated(encoded);
      } catch (DecodingException e) {
        throw new DecodingException(e, "ASN1Enumerated");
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
      // Lengths over Integer.MAX_VALUE cannot fit in one array. The 4096-byte buffer keeps a large
      // declared length from being allocated up front. The loop absorbs short reads, and an early
      // end of stream is an error.
      if (length < 0 || length > Integer.MAX_VALUE) {
        throw new DecodingException("Invalid length: " + length);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[(int) Math.min(length, 4096)];
      long remaining = length;
      while (remaining > 0) {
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
