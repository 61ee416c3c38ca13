/*
 * Button handler for a single text component: action 0 copies its selection, and any other value
 * pastes into it.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;


class CopyPasteListener implements ActionListener {

  private JTextComponent component;
  private int action;
  final TextToolbar owner;

  CopyPasteListener(TextToolbar owner, JTextComponent comp, int action) {
    this.owner = owner;
    this.component = comp;
    this.action = action;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // action 0 copies, any other value pastes
    if (action == 0) {
      component.copy();
    } else {
      component.paste();
      // After a paste, a "paste" property change from false to true is fired. Because the old and
      // new values differ, listeners on the component receive it.
      component.firePropertyChange("paste", false, true);
    }
  }
}
