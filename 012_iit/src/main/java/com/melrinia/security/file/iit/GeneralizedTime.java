package com.melrinia.security.file.iit;

import java.util.Date;

/**
 * Тэг {@code 0x18} класса {@link TypeTag#UNIVERSAL}.
 * Представление подобно {@link UTCTime}.
 * 
 */
public final class GeneralizedTime extends ASN1Time {

  /** Тэг {@link TypeTag} данной структуры. */
  public static final TypeTag tag =
      new TypeTag(TypeTag.UNIVERSAL, 0x18);

  /** Декодер. */
  public static final TypeReader decoder =
      new GeneralizedTimeDecoder();

  @Override
  public TypeTag tag() {
    return tag;
  }

  /**
   * Конструктор.
   *
   * @param date {@link Date}
   */
  public GeneralizedTime(final Date date) {
    setDate(date);
  }

  @Override
  protected boolean isConstructed() {
    // GeneralizedTime is always primitive, and the decoder reports the same form, so encoding and
    // decoding agree.
    return false;
  }

  /**
   * Статическая декодер-обертка.
   *
   * @param der byte-array to decode
   * @return декодированный объект
   */
  public static GeneralizedTime decode(final byte[] der) {
    return (GeneralizedTime) Asn1Util.StreamUtils.decode(decoder, der);
  }

  /**
   * Декодер {@link GeneralizedTime}.
   */
  public static final class GeneralizedTimeDecoder
      extends TimeDecoder {

    @Override
    protected TypeTag tag() {
      return tag;
    }

    @Override
    public boolean accepts(final TypeTag type) {
      return tag.equals(type);
    }

    @Override
    protected String getName() {
      return "ASN1GeneralizedTime";
    }

    @Override
    protected boolean isConstructed() {
      return false;
    }

    @Override
    protected ASN1Time create(final Date date) {
      // The decoder hands over a parsed Date. Returning a GeneralizedTime here lets the cast in
      // decode succeed.
      return new GeneralizedTime(date);
    }
  }
  
}
