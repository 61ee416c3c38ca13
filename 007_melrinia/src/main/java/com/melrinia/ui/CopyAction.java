/*
 * Swing action that forwards every activation, whatever the event, to the owning table's copy
 * method.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CopyAction extends AbstractAction {
   final BufferedTable owner;

   public CopyAction(BufferedTable owner) {
      this.owner = owner;
   }

   public void actionPerformed(ActionEvent actionEvent) {
      owner.copy();
   }
}
