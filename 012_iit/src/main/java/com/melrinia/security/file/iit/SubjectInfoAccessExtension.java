package com.melrinia.security.file.iit;

/**
 * {@link Extension} для {@code RFC3280.SubjectInfoAccessSyntax}.
 * Extension предоставляет информацию о том,как получить
 *  доступ к информации о владельце сертификата
 * 
 */
public final class SubjectInfoAccessExtension extends InfoAccess {
  /** Номер реализуемого расширения. */
  public static final ObjectIdentifier oid =
    new ObjectIdentifier("1.3.6.1.5.5.7.1.11");

  /**
   * Конструктор.
   * 
   * @param ext {@link EncodedExtension}
   */
  public SubjectInfoAccessExtension(final EncodedExtension ext) {
    // The value is not parsed here. Only the raw extension and OID 1.3.6.1.5.5.7.1.11 are handed
    // to ExtensionWithOid.
    super(ext, oid);
  }

}
