/*
 * Resets the shared ticker's timer, then flips the dialog's visibility and raises it to the front
 * on every action.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class DialogToggleAction implements ActionListener {
  
  private JDialog dialog;
  public DialogToggleAction(JDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void actionPerformed(ActionEvent evt) {
    AbstractTicker.getInstance().getTimer().reset();
    dialog.setVisible( !dialog.isVisible() );
    dialog.toFront();
  }
	
}
