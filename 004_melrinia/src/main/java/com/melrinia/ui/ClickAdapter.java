/*
 * Activates the CloseButton's owner when a mouse click lands inside the button's stored bounds;
 * other clicks are ignored.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {

  final CloseButton owner;

  ClickAdapter(CloseButton owner) {
    this.owner = owner;
  }

  public void mouseClicked(MouseEvent e) {
    if (owner.bounds.contains(e.getPoint())) {
      owner.owner.activate();
    }
  }
}
