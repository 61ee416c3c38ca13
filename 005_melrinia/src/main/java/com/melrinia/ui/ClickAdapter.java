/*
 * Calls close on the CloseButton's owner when a mouse click lands inside the button's bounds;
 * clicks outside those bounds do nothing.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {
  final CloseButton owner;

  ClickAdapter(CloseButton owner){
    this.owner = owner;
  }

  @Override
  public void mouseClicked(MouseEvent evt) {
    if (owner.bounds.contains(evt.getPoint()))
      owner.owner.close();
  }

}
