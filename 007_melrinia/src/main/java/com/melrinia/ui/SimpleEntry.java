/*
 * Mutable key-value pair for Map.Entry uses; only the value can be replaced, and setValue returns
 * the previous value.
 */
package com.melrinia.ui;

import java.util.Map;

class SimpleEntry implements Map.Entry {
  private Object key;
  private Object value;

  public SimpleEntry(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

  public Object setValue(Object value) {
    Object oldValue = this.value;
    this.value = value;
    return oldValue;
  }
}
