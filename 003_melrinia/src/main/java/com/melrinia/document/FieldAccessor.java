/*
 * Index-based access to field values, each stored with a type name.
 */
package com.melrinia.document;

public interface FieldAccessor {
  void set(int i, Object value, String type);

  Object getFieldValue(int i);

  String getFieldType(int i);
}
