/*
 * Disables the JButton that fired the event so it cannot be pressed again, then tells the
 * SyncDialog to exit. The event source must be a JButton.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class DisableButtonListener implements ActionListener{

    final SyncDialog target;

	
    DisableButtonListener(SyncDialog target){
      super();
      this.target = target;
    }
   
    public void actionPerformed(ActionEvent e){
      // Disable this button
      JButton but = (JButton) e.getSource();
      but.setEnabled(false);
      // Exit on event
      target.exit();
    }


}
