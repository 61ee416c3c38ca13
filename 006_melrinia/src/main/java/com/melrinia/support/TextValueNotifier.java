/*
 * Runnable that, when run, delivers a TEXT_VALUE_CHANGED TextEvent, with the component as its
 * source, to the listener.
 */
package com.melrinia.support;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.text.JTextComponent;

class TextValueNotifier implements Runnable {
   final JTextComponent component;
   final TextListener listener;

   TextValueNotifier(TextListener listener, JTextComponent component) {
      this.listener = listener;
      this.component = component;
   }

   public void run() {
      listener.textValueChanged(new TextEvent(component, TextEvent.TEXT_VALUE_CHANGED));
   }
}
