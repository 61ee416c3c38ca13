package com.melrinia.security.file.iit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Общие операции ASN.1: кодирование в массив, декодирование из массива, проверки.
 */
public final class Asn1Util {

  private Asn1Util() {
  }

  public static final class StreamUtils {

    private StreamUtils() {
    }

    /** Копия массива; null остается null. */
    public static byte[] copy(final byte[] data) {
      return data == null ? null : data.clone();
    }

    /** Переворачивает массив на месте. */
    public static void reverse(final byte[] data) {
      for (int i = 0, j = data.length - 1; i < j; i++, j--) {
        byte b = data[i];
        data[i] = data[j];
        data[j] = b;
      }
    }

    /** Читает ровно data.length байт. */
    public static void readFully(final byte[] data, final InputStream in) throws IOException {
      int off = 0;
      while (off < data.length) {
        int n = in.read(data, off, data.length - off);
        if (n == -1) {
          throw new DecodingException.UnexpectedEndException();
        }
        off += n;
      }
    }

    /** Кодировка значения со своим тэгом. */
    public static byte[] encode(final Encodable value) {
      return encode(value.tag(), value);
    }

    /** Кодировка значения с заданным тэгом. */
    public static byte[] encode(final TypeTag tag, final Encodable value) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        value.encode(tag, out);
      } catch (IOException e) {
        fail("exception while encoding: " + e);
      }
      return out.toByteArray();
    }

    /**
     * Декодирует значение из массива DER; ошибки декодирования (DecodingException) выходят как
     * есть, без объявления.
     */
    public static Encodable decode(final TypeReader reader, final byte[] der) {
      try {
        return reader.decode(new ByteArrayInputStream(der));
      } catch (IOException e) {
        throw StreamUtils.<RuntimeException>sneakyThrow(e);
      }
    }

    /** Нарушение внутреннего условия. */
    public static void fail(final String message) {
      throw new IllegalStateException(message);
    }

    public static void require(final boolean condition) {
      if (!condition) {
        fail("assertion failed");
      }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
      throw (T) t;
    }
  }
}
