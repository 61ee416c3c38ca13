/*
 * Shows the owner's popup menu just below its component, at the left edge, whenever an action
 * fires.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @hidden
 */
class PopupOpener implements ActionListener {
  final MenuOwner owner;
  
  PopupOpener(MenuOwner owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    int y = owner.component.getHeight();
    // Pushes the popup down by the border's bottom inset, queried with a null component.
    if (owner.component.getBorder() != null) {
      y += owner.component.getBorder().getBorderInsets(null).bottom;
    }
    
    owner.popup.show(owner.component, 0, y);
  }
}
