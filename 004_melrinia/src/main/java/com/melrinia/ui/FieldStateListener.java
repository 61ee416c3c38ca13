/*
 * Calls the field's updateEnabled whenever an "enabled" or "editable" property change arrives and
 * ignores every other property.
 */
package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FieldStateListener implements PropertyChangeListener {
  final AutoClearField field;

  FieldStateListener(AutoClearField field) {
    this.field = field;
  }

  // -- Core

  public void propertyChange(PropertyChangeEvent e) {
    String property = e.getPropertyName();
    if ("enabled".equals(property) || "editable".equals(property))
      field.updateEnabled();
  }
}
