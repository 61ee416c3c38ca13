package com.melrinia.security.file.iit;

/**
 * {@link Extension} для {@code RFC3280.SubjectInfoAccessSyntax}.
 * Extension предоставляет информацию о том,как получить
 *  доступ к информации о владельце сертификата
 * 
 */
public final class SubjectInfoAccessExtension extends ExtensionWithOid {
  /** Номер реализуемого расширения. */
  public static final ObjectIdentifier oid =
    new ObjectIdentifier("1.3.6.1.5.5.7.1.11");

  /**
   * Конструктор.
   * 
   * @param ext {@link RawExtension}
   */
  public SubjectInfoAccessExtension(final RawExtension ext) {
    // The value is not parsed here. Only the raw extension and OID 1.3.6.1.5.5.7.1.11 are handed
    // to ExtensionWithOid.
    super(ext, oid);
  }

}
