/*
 * Runnable that reports a text-value-changed event with the stored source to the stored
 * ComponentEventBinder when run.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import java.awt.event.TextEvent;

class DateChangedTask implements Runnable {
  final Object source;
  final ComponentEventBinder listener;
  DateChangedTask(ComponentEventBinder eventListener, Object eventSource) {
    listener = eventListener;
    source = eventSource;
  }
  @Override
  public void run() {
    listener.textValueChanged(new TextEvent(source, TextEvent.TEXT_VALUE_CHANGED));
  }
}
