/*
 * Enables the menu only when an event named after the menu's action command carries the new value
 * "enable"; any other value disables it. Events with other names, or a menu without a command, are
 * ignored.
 */
package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenu;

final class MenuEnableListener implements PropertyChangeListener {

  final JMenu menu;

  MenuEnableListener(JMenu menu) {
    this.menu = menu;
  }

  public void propertyChange(PropertyChangeEvent event) {

    String commandName = menu.getActionCommand();

    if (commandName == null || (!commandName.equals(event.getPropertyName()))) {
      return;
    }

    Object value = event.getNewValue();

    menu.setEnabled("enable".equals(value));

  }

}
