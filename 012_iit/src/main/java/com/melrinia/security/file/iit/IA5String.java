/*
 * Represents an ASN.1 string with universal tag 0x16 whose characters must fit in 7 bits. The
 * nested codec maps each byte to one char and back, and throws CharConversionException on any byte
 * with the high bit set or any char above 0x7F. The string class and its decoder each get a new
 * codec from createCodec. The decoder overrides the tag, codec, factory and name hooks of
 * StringDecoder, and builds instances through create.
 */
package com.melrinia.security.file.iit;

import java.io.CharConversionException;

/**
 * US 7-bit ASCII strings.
 * Тэг {@code 22} класс {@link TypeTag.TagClass#UNIVERSAL}.
 * 
 */
public final class IA5String extends ASN1String {

  /** Тэг {@link TypeTag} данной структуры. */
  public static final TypeTag tag =
      new TypeTag(TypeTag.TagClass.UNIVERSAL, 0x16);
  
  /** Декодер. */
  //CHECKSTYLE:OFF
public static final TypeReader decoder =
      new IA5StringDecoder();
  
  @Override
  public TypeTag tag() {
    return tag;
  }
  
  
  /** Кодек. */
  static final class IA5Codec implements CharCodec {

    /** Конструктор. */
    private IA5Codec() {
    }

    @Override
    public char[] decodeChars(final byte[] in,
        final int offset, final int len)
            throws CharConversionException {
      // p starts at offset and moves with i, so the caller must keep offset + len inside the array
      // or indexing fails.
      int p = offset;
      char[] value = new char[len];
      for (int i = 0; i < len; i++) {
        // A byte such as 0xC3 is rejected here, and the message shows it as the signed value -61.
        if ((in[p] & 0x80) != 0) {
          throw new CharConversionException(
              "Invalid character: " + in[p]);
        }
        value[i] = (char) (in[p] & 0x7f);
        p++;
      }
      return value;
    }

    @Override
    public byte[] encodeChars(final char[] data,
        final int offset, final int len)
            throws CharConversionException {
      byte[] value = new byte[len];
      int p = offset;
      for (int i = 0; i < len; i++) {
        // The mask changes any char above 0x7F, so the test fails for it: 'é' (0xE9) & 0x7F gives
        // 0x69, not 0xE9.
        if ((data[p] & 0x7f) != data[p]) {
          throw new CharConversionException(
              "Invalid character: " + data[p]);
        }
        value[i] = (byte) (data[p] & 0x7f);
        p++;
      }
      return value;
    }

  }

  @Override
  protected CharCodec createCodec() {
    // The codec holds no state, so making a new one on each call behaves the same as sharing one.
    return new IA5Codec();
  }

  /**
   * Конструктор.
   * 
   * @param chars - массив символов
   * @throws CharConversionException - при конвертации символьно-байтовых потоков.
   */
  public IA5String(final char[] chars)
      throws CharConversionException {
    super(chars);
  }

  /**
   *  Декодер.
   */
  public static final class IA5StringDecoder
      extends StringDecoder {

    /** конструктор. */
    public IA5StringDecoder() {
      // super
    }

    @Override
    public TypeTag tag() {
      return IA5String.tag;
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      return arg.equals(IA5String.tag);
    }

    @Override
    protected CharCodec createCodec() {
      return new IA5Codec();
    }

    @Override
    protected ASN1String create(final char[] c)
        throws CharConversionException {
      return new IA5String(c);
    }

    @Override
    protected String getName() {
      return "ASN1IA5String";
    }
  }
  
}
