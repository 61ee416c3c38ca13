/*
 * Passes each action event on to the owner's advanceFrame, but only while the owner's running flag
 * is set.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder3 implements ActionListener {
   final FlickerPanel owner;

   ActionForwarder3(FlickerPanel owner) {
      super();
      this.owner = owner;
   }

   public void actionPerformed(ActionEvent event) {
      if (owner.running) {
         owner.advanceFrame();
      }
   }
}
