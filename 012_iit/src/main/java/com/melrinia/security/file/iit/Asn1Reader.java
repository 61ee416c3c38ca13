package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Заголовок TLV: тэг, форма и длина (-1 для неопределенной длины). Читается из потока или
 * строится для записи.
 */
public final class Asn1Reader {

  /** Тэг. */
  private final TypeTag tag;

  /** Форма кодировки. */
  private final EncodingForm form;

  /** Длина содержимого, -1 - неопределенная. */
  private final long length;

  public Asn1Reader(final TypeTag tag, final EncodingForm form, final long length) {
    this.tag = tag;
    this.form = form;
    this.length = length;
  }

  /**
   * Читает заголовок из потока.
   */
  public Asn1Reader(final InputStream in) throws IOException {
    int first = readByte(in);
    TypeTag.TagClass tagClass = TypeTag.TagClass.forValue((first >> 6) & 3);
    form = (first & 0x20) != 0 ? EncodingForm.CONSTRUCTED : EncodingForm.PRIMITIVE;
    long number = first & 0x1f;
    if (number == 0x1f) {
      // high-tag-number form: base-128 groups, the high bit set on all but the last
      number = 0;
      int next;
      do {
        next = readByte(in);
        if (number > (Long.MAX_VALUE >> 7)) {
          throw new DecodingException("Tag number too long");
        }
        number = (number << 7) | (next & 0x7f);
      } while ((next & 0x80) != 0);
    }
    tag = new TypeTag(tagClass, number);
    int len = readByte(in);
    if (len == 0x80) {
      length = -1;
    } else if ((len & 0x80) == 0) {
      length = len;
    } else {
      int count = len & 0x7f;
      if (count > 8) {
        throw new DecodingException("Length too long: " + count + " octets");
      }
      long value = 0;
      for (int i = 0; i < count; i++) {
        value = (value << 8) | readByte(in);
      }
      if (value < 0) {
        throw new DecodingException("Invalid length: " + value);
      }
      length = value;
    }
  }

  /**
   * Читает заголовок, не сдвигая поток (поток должен поддерживать mark).
   */
  public static Asn1Reader readHeader(final InputStream in) throws IOException {
    in.mark(32);
    try {
      return new Asn1Reader(in);
    } finally {
      in.reset();
    }
  }

  private static int readByte(final InputStream in) throws IOException {
    int b = in.read();
    if (b == -1) {
      throw new DecodingException.UnexpectedEndException();
    }
    return b;
  }

  public TypeTag tag() {
    return tag;
  }

  public EncodingForm form() {
    return form;
  }

  public long length() {
    return length;
  }

  /**
   * Маркер конца содержимого: UNIVERSAL 0, примитивная форма, длина 0.
   */
  public boolean isEndOfContents() {
    return tag.getTagClass() == TypeTag.TagClass.UNIVERSAL && tag.getNumber() == 0
        && form == EncodingForm.PRIMITIVE && length == 0;
  }

  public void expectTag(final TypeTag expected) throws DecodingException {
    if (!tag.equals(expected)) {
      throw new DecodingException("Unexpected tag " + tag + ", expected " + expected);
    }
  }

  public void expect(final TypeTag expected, final EncodingForm expectedForm)
      throws DecodingException {
    expectTag(expected);
    if (form != expectedForm) {
      throw new DecodingException("Unexpected form " + form + ", expected " + expectedForm);
    }
  }

  /**
   * Пишет заголовок в форме DER (неопределенная длина - 0x80).
   */
  public void encode(final OutputStream out) throws IOException {
    int first = tag.getTagClass().getValue() << 6;
    if (form == EncodingForm.CONSTRUCTED) {
      first |= 0x20;
    }
    long number = tag.getNumber();
    if (number < 0x1f) {
      out.write(first | (int) number);
    } else {
      out.write(first | 0x1f);
      byte[] groups = new byte[10];
      int n = 0;
      do {
        groups[n++] = (byte) (number & 0x7f);
        number >>>= 7;
      } while (number != 0);
      while (n > 1) {
        out.write(groups[--n] | 0x80);
      }
      out.write(groups[0]);
    }
    if (length < 0) {
      out.write(0x80);
    } else if (length < 0x80) {
      out.write((int) length);
    } else {
      int count = 0;
      for (long l = length; l != 0; l >>>= 8) {
        count++;
      }
      out.write(0x80 | count);
      for (int i = count - 1; i >= 0; i--) {
        out.write((int) (length >>> (8 * i)) & 0xff);
      }
    }
  }
}
