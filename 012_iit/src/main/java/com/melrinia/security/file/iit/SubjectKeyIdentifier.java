/*
 * Wraps the extension with OID 2.5.29.14. The constructor passes the encoded extension to
 * Extension, then decodes its value as an OCTET STRING and wraps the result in a KeyIdentifier.
 * Equality and hashing depend only on that key identifier.
 */
package com.melrinia.security.file.iit;

/**
 * RFC 3280.
 */
public class SubjectKeyIdentifier extends Extension {
  
  /** Номер реализуемого расширения. */
  public static final ObjectIdentifier oid =
      new ObjectIdentifier("2.5.29.14");
  
  /** Значение. */
  private KeyIdentifier keyIdentifier;
  
  /**
   * Конструктор.
   * 
   * @param ext {@link EncodedExtension}
   */
  public SubjectKeyIdentifier(final EncodedExtension ext) {
    super(ext, SubjectKeyIdentifier.class, oid);
    ByteString s =
        ByteString.decode(ext.getValue());
    this.keyIdentifier = new KeyIdentifier(s);
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With a null keyIdentifier this gives 31 * 1 + 0 = 31.
    result = prime * result
        + ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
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
    // Comparing exact classes means an instance of a subclass never equals a plain
    // SubjectKeyIdentifier.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final SubjectKeyIdentifier other =
        (SubjectKeyIdentifier) obj;
    if (keyIdentifier == null) {
      if (other.keyIdentifier != null) {
        return false;
      }
    } else if (!keyIdentifier.equals(other.keyIdentifier)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
	  return new StringBuilder("SubjectKeyIdentifier [keyIdentifier=").append(keyIdentifier).append(
              "]").toString();
  }
  
}
