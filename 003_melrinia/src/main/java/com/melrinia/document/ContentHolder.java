package com.melrinia.document;

/**
 * Интерфейс, используемый любым объектом, хранящим данные формы.
 */
 public interface ContentHolder {

  /**
   * Set the IK content.
   *
   * @param content the new content
   */
  void setContent(TypedContent content);

  /**
   * Get the IK content.
   *
   * @return the IK content
   */
  TypedContent getContent();
  
}
