/*
 * Runnable that, when run, tells the binder the text component's value changed by passing it a
 * TEXT_VALUE_CHANGED TextEvent whose source is that component. The notification therefore happens
 * whenever the code executing it chooses.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import java.awt.event.TextEvent;

import javax.swing.text.JTextComponent;

class TextChangeDispatcher implements Runnable {

  final ComponentEventBinder listener;
  final JTextComponent component;

  TextChangeDispatcher(ComponentEventBinder listener, JTextComponent component) {
    this.listener = listener;
    this.component = component;
  }

  @Override
  public void run() {
    listener.textValueChanged(new TextEvent(component,
        TextEvent.TEXT_VALUE_CHANGED));
  }

}
