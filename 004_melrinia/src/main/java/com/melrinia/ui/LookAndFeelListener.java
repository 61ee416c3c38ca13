/*
 * Watches "lookAndFeel" property changes and, when the new value is not the very object held in
 * TickerApplication.lookAndFeel, queues a RestoreLookAndFeelTask on the event dispatch thread.
 */
package com.melrinia.ui;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class LookAndFeelListener implements PropertyChangeListener {
  final TickerApplication owner;
  
  LookAndFeelListener(TickerApplication owner) {
    this.owner = owner;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (!"lookAndFeel".equals(evt.getPropertyName())) {
      return;
    }
    if (evt.getNewValue() != TickerApplication.lookAndFeel) {
      EventQueue.invokeLater(new RestoreLookAndFeelTask(this));
    }
  }
}
