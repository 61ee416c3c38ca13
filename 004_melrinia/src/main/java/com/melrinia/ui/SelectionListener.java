/*
 * Callback notified with a header string and an EventBinder when a value is selected.
 */
package com.melrinia.ui;

public interface SelectionListener {
  public void onValueSelected(String header, EventBinder binder);
}
