package com.melrinia.harver.comps;

import com.melrinia.ui.DocumentEditor;
import com.melrinia.ui.AppContext2;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CustomDialog$1
  extends WindowAdapter
{
  final CustomDialog owner;
  
  /**
   * Keeps the handler whose result and close flags this listener uses.
   */
  CustomDialog$1(CustomDialog dialog) { this.owner = dialog; }
  
  @Override
  public void windowClosing(WindowEvent e)
  {
    // When closeOnXButton is false the window stays open, since the default close operation does
    // nothing.
    if (this.owner.closeOnXButton) {
      this.owner.result = null;
      this.owner.closeDialog();
    }
  }
  
  @Override
  public void windowActivated(WindowEvent e) {
    Container parent = e.getWindow().getParent();
    // Activating a dialog owned by a DocumentEditor makes that editor the active window.
    if ((parent instanceof DocumentEditor)) {
      AppContext2.getInstance().setActiveWindow((DocumentEditor)parent);
    }
  }
}
