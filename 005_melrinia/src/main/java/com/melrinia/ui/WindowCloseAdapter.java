/*
 * Passes the window-closing event to the owner's handleClose and ignores every other window event.
 */
package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter extends WindowAdapter{
  final ClosableWindow owner;

  WindowCloseAdapter(ClosableWindow owner){
    this.owner = owner;
  }

  @Override
  public void windowClosing(WindowEvent e) {
    owner.handleClose();
  }
}
