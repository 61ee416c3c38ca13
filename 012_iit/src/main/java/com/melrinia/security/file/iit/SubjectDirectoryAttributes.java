package com.melrinia.security.file.iit;

/**
 * RFC 3280. Включает в себя список классов-обертков существующих атрибутов,
 * которые хранятся в {@link AttributeList}.
 */
public class SubjectDirectoryAttributes extends Extension {

  /** Идентификатор реализуемого расширения. */
  public static final ObjectIdentifier oid =
      new ObjectIdentifier("2.5.29.9");

  /** Список атрибутов. */
  private final AttributeList attributes;
  
  //CHECKSTYLE:OFF
private static final AttributeList.Decoder attributesDecoder =
      AttributeList.decoderFor(Attribute.tag);

  /**
   * Создает новый набор дополнительных расширений.
   * 
   * @param ext расширение, где хранится значение.
   * @throws CertificateParseException в случае неконсистентности данных
   */
  public SubjectDirectoryAttributes(final EncodedExtension ext)
      throws CertificateParseException {
    super(ext, SubjectDirectoryAttributes.class, oid);
    try {
      attributes =
          AttributeList.decode(attributesDecoder, ext.getValue());
    } catch (DecodingException e) {
      // Any decoding failure is rethrown as a checked CertificateParseException, so a constructed
      // object always holds a decoded list.
      throw new CertificateParseException(2, e);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hash and equality use only the attribute list, so two instances with equal lists are equal.
    result = prime * result
        + ((attributes == null) ? 0 : attributes.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The class must match exactly, so a subclass instance never equals this one.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final SubjectDirectoryAttributes other =
        (SubjectDirectoryAttributes) obj;
    if (attributes == null) {
      if (other.attributes != null) {
        return false;
      }
    } else if (!attributes.equals(other.attributes)) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString() {
	  return new StringBuilder("SubjectDirectoryAttributes [attrs=").append(
              attributes).append("]").toString();
	  
  }
}
