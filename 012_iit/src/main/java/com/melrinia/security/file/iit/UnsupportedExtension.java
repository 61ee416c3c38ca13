package com.melrinia.security.file.iit;

/**
 * Базовый класс для нереализованных расширений.
 * Не может быть использован в конструирующих элементах сертификата.
 * Для использования в конструирующей части необходимо
 * реализовать новый класс для такого расширения.
 */
public class UnsupportedExtension extends Extension {
  
  
  /** Оригинальное расширение, из которого читалось значение. */
  private final EncodedExtension extension;

  /**
   * Устанавливает собственное описание расширения через
   * {@link Extension#setDescription(String)}
   * и сохраняет расширение, из которого он создается.
   * 
   * @param ext расширение
   */
  public UnsupportedExtension(final EncodedExtension ext) {
    // No OID is passed to the base class, so an extension of any type can be wrapped. The raw
    // extension's text serves as the description.
    super(UnsupportedExtension.class);
    logInfo(ext.toString());
    // The raw extension is stored by reference, so getExtension returns the same object the caller
    // passed in.
    this.extension = ext;
  }

  /**
   * Возвращает "сырое" расширение, на базе которого создается
   * обертка-расширение.
   * 
   * @return расширение, из которого создается обертка-расширение
   */
  public final EncodedExtension getExtension() {
    return extension;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hash and equality rest only on the wrapped raw extension, so two wrappers of equal raw
    // extensions are equal.
    result = prime * result
        + ((extension == null) ? 0 : extension.hashCode());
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
    if (getClass() != obj.getClass()) {
      return false;
    }
    final UnsupportedExtension other =
        (UnsupportedExtension) obj;
    if (extension == null) {
      if (other.extension != null) {
        return false;
      }
    } else if (!extension.equals(other.extension)) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString() {
	  return new StringBuilder("UnsuppertedExtension [ext=").append(extension).append(
              "]").toString();
  }
}
