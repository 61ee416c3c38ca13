package com.melrinia.security.file.iit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * ASN.1 OCTET STRING:
 * используется для представления произвольной последовательности байт.
  * Тэг {@code 4} класс {@link TypeTag.TagClass#UNIVERSAL}.
 */
public final class ByteString extends ASN1Structure {

  /** Tag octet string. */
  public static final TypeTag tag =
      new TypeTag(TypeTag.TagClass.UNIVERSAL, 4);

  /** Кодировка. */
  private static EncodingForm encodingForm =
      EncodingForm.PRIMITIVE;
  
  /** Декодер. */
  public static final TypeReader decoder =
      new OctetStringDecoder();

  /** Содержимое строки. */
  private final byte[] content;

  /**
   * Инициализация по массиву байт.
   *  
   * @param val - строка в массиве байт
   */
  public ByteString(final byte[] val) {
    // The input is copied, so later changes to the caller's array do not alter this string.
    this.content = Asn1Util.StreamUtils.copy(val);
  }

  @Override
  public TypeTag tag() {
    return tag;
  }

  /**
   * Возвращает копию объекта, чтобы вызывающая сторона не смогла
   * изменить байты, возвращенные данным.
   * 
   * @return Octet string content
   */
  public byte[] getContent() {
    return Asn1Util.StreamUtils.copy(content);
  }

  @Override
  public void encode(final TypeTag type,
      final OutputStream out) throws IOException {
    // The string is always written in primitive form with the full content length.
    new Asn1Reader(type, encodingForm, content.length)
        .encode(out);
    out.write(content);
  }

  @Override
  public boolean equals(final Object other) {
    if (!ByteString.class.isInstance(other)) {
      return false;
    }
    ByteString object =
        (ByteString) other;
    if (!tag.equals(ByteString.tag)) {
      return false;
    }
    // Equality rests on the byte content.
    return Arrays.equals(content, object.content);
  }

  /**
   * Декодированиe  {@link ByteString}.
   * 
   * @param der Raw data
   * @return {@link ByteString}
   */
  public static ByteString decode(
      final byte[] der) {
    return (ByteString) Asn1Util.StreamUtils.decode(decoder, der);
  }

  /**
   * Декодер для {@link ByteString}.
   */
  public static final class OctetStringDecoder
      implements TypeReader {

    /** Конструктор. */
    public OctetStringDecoder() {
      // super
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      return ByteString.tag.equals(arg);
    }

    @Override
    public Encodable decode(
        final InputStream in) throws IOException {
      return decodeWithTag(ByteString.tag, in);
    }

    @Override
    public Encodable decodeWithTag(
        final TypeTag type,
        final InputStream in) throws IOException {
      try {
        Asn1Reader header = new Asn1Reader(in);
        // Only the tag is checked, not the form, so both primitive and constructed headers get
        // past this point.
        header.expectTag(type);
        long len = header.length();
        byte[] response;
        // Length -1 marks indefinite length. Nested chunks are decoded by a fresh decoder with the
        // universal OCTET STRING tag, whatever the outer tag was, and concatenated until an
        // end-of-contents header.
        if (len == -1) {
          ByteArrayOutputStream byteArray =
              new ByteArrayOutputStream();
          OctetStringDecoder okDecoder =
              new OctetStringDecoder();
          Asn1Reader end;
          do {
            end = Asn1Reader.readHeader(in);
            if (!end.isEndOfContents()) {
              byteArray.write(((ByteString) okDecoder.decode(in)).getContent());
            }
          } while (!end.isEndOfContents());
          // consumes the end-of-contents marker
          new Asn1Reader(in);
          response = byteArray.toByteArray();
        } else {
          // A definite length of zero gives an empty string; unlike INTEGER, zero is allowed here.
          response = readContents(len, in);
        }
        return new ByteString(response);
      } catch (DecodingException e) {
        throw new DecodingException(e, "ASN1OctetString");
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
      // Lengths over Integer.MAX_VALUE are rejected before reading. The 4096-byte buffer cap keeps
      // a large declared length from being allocated up front.
      if (length < 0 || length > Integer.MAX_VALUE) {
        throw new DecodingException("Invalid length: " + length);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[(int) Math.min(length, 4096)];
      long remaining = length;
      while (remaining > 0) {
        // read may return fewer bytes than asked, so the loop runs until the declared length is
        // read. An earlier end of stream is an error.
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
