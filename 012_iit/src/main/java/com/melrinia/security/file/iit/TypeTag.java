package com.melrinia.security.file.iit;

/**
 * ASN.1 tag: a tag class and a tag number.
 */
public final class TypeTag {

  /** Класс тэга UNIVERSAL. */
  public static final TagClass UNIVERSAL = TagClass.UNIVERSAL;

  /** Класс тэга. */
  private final TagClass tagClass;

  /** Номер тэга. */
  private final long number;

  public TypeTag(final TagClass tagClass, final long number) {
    this.tagClass = tagClass;
    this.number = number;
  }

  /**
   * Тэг класса CONTEXT-SPECIFIC с заданным номером.
   */
  public static TypeTag contextTag(final long number) {
    return new TypeTag(TagClass.CONTEXT_SPECIFIC, number);
  }

  public TagClass getTagClass() {
    return tagClass;
  }

  public long getNumber() {
    return number;
  }

  @Override
  public boolean equals(final Object other) {
    if (!(other instanceof TypeTag)) {
      return false;
    }
    TypeTag tag = (TypeTag) other;
    return number == tag.number && tagClass == tag.tagClass;
  }

  @Override
  public int hashCode() {
    return tagClass.getValue() * 131 + (int) number;
  }

  @Override
  public String toString() {
    return tagClass + " " + number;
  }

  /**
   * Класс тэга: UNIVERSAL, APPLICATION, CONTEXT-SPECIFIC или PRIVATE.
   */
  public static final class TagClass {
    public static final TagClass UNIVERSAL = new TagClass(0, "UNIVERSAL");
    public static final TagClass APPLICATION = new TagClass(1, "APPLICATION");
    public static final TagClass CONTEXT_SPECIFIC = new TagClass(2, "CONTEXT-SPECIFIC");
    public static final TagClass PRIVATE = new TagClass(3, "PRIVATE");

    /** Значение двух старших битов октета идентификатора. */
    private final int value;
    private final String label;

    private TagClass(final int value, final String label) {
      this.value = value;
      this.label = label;
    }

    public int getValue() {
      return value;
    }

    /**
     * Класс по значению двух старших битов октета идентификатора.
     */
    static TagClass forValue(final int value) {
      switch (value) {
        case 0: return UNIVERSAL;
        case 1: return APPLICATION;
        case 2: return CONTEXT_SPECIFIC;
        default: return PRIVATE;
      }
    }

    @Override
    public String toString() {
      return label;
    }
  }
}
