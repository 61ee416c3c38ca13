/*
 * Each time the component this listener is attached to gains focus, the table's
 * terminateEditOnFocusLost client property is set to true.
 */
package com.melrinia.swing.table;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class EditTerminateFocusListener extends FocusAdapter {
  /**
   * Reference to the table to be edited.
   */
  final DocumentTable table;

  EditTerminateFocusListener(final DocumentTable table) {
    super();
    this.table = table;
  }

  @Override
  public void focusGained(final FocusEvent e) {
    table
        .putClientProperty("terminateEditOnFocusLost", java.lang.Boolean.TRUE);
  }

}
