package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledChangeListener implements PropertyChangeListener{
  /**
   * Outer date field reference
   */
  final DateField dateField;

  /**
   * Constructor: outer date field reference
   */
  EnabledChangeListener(DateField datefield) {
    dateField = datefield;
  }

  /**
   * Process property change event
   */
  public void propertyChange(PropertyChangeEvent e) {
    String s = e.getPropertyName();
    // Other property changes are ignored.
    if("enabled".equals(s) || "editable".equals(s)) //$NON-NLS-1$ //$NON-NLS-2$
    dateField.updateButtonState(); 
  }
}
