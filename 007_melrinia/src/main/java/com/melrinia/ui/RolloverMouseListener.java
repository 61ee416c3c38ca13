/*
 * Keeps the owner's main and arrow buttons in one shared rollover state. Entering lights both.
 * Leaving clears both only while the popup menu is hidden, so the pair stays highlighted while its
 * menu is open.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RolloverMouseListener extends MouseAdapter  {
   
   final MenuOwner owner;
   
   RolloverMouseListener(MenuOwner owner) {
      this.owner = owner;
   }
   
   @Override
   public void mouseExited(MouseEvent e) {
      if (!owner.popupMenu.isVisible()) {
         owner.mainButton.getModel().setRollover(false);
         owner.arrowButton.getModel().setRollover(false);
      } else {
         owner.mainButton.getModel().setRollover(true);
         owner.arrowButton.getModel().setRollover(true);
      }
   }
   
   @Override
   public void mouseEntered(MouseEvent e) {
      owner.mainButton.getModel().setRollover(true);
      owner.arrowButton.getModel().setRollover(true);
   }
}
