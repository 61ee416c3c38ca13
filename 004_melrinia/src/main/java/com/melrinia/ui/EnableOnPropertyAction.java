/*
 * Action with no work of its own whose enabled state follows one named property, reacting only to
 * events for that property.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

class EnableOnPropertyAction extends AbstractAction implements PropertyChangeListener {
  private String propertyName;

  public EnableOnPropertyAction(String propertyName, String actionName) {
    this.propertyName = propertyName;
    putValue("Name", actionName);
  }

  // -- ActionListener

  public void actionPerformed(ActionEvent e) {
    // Nothing to do here
  }

  // -- PropertyChangeListener

  public void propertyChange(PropertyChangeEvent e) {
    // With a null property name, every event is ignored.
    if (propertyName == null || !propertyName.equals(e.getPropertyName()))
      return;

    // Only the exact string "enable" enables the action; null, any other string or a non-String
    // value disables it.
    setEnabled("enable".equals(e.getNewValue()));
  }
}
