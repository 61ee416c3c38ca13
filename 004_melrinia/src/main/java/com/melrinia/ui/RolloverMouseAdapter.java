/*
 * Keeps the owner's main and arrow buttons in rollover together: entering lights both, and leaving
 * clears both only while the owner's popup menu is hidden.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RolloverMouseAdapter extends MouseAdapter {
  final MenuButton owner;

  RolloverMouseAdapter(MenuButton owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void mouseExited(MouseEvent e) {
    if (!owner.popupMenu.isVisible()) {
      owner.button.getModel().setRollover(false);
      owner.arrowButton.getModel().setRollover(false);
    } else {
      owner.button.getModel().setRollover(true);
      owner.arrowButton.getModel().setRollover(true);
    }
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    owner.button.getModel().setRollover(true);
    owner.arrowButton.getModel().setRollover(true);
  }
}
