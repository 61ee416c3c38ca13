/*
 * Watches application-wide AWT events and reacts to mouse presses while a DatePickerPanel is
 * visible. It marks the panel's anchor active only when the press is on the anchor itself. It
 * hides the popup and unregisters the panel's global listener when the press lands outside the
 * panel's screen bounds. Presses on menu items are ignored.
 */
package com.melrinia.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

class PopupDismissListener implements AWTEventListener {
   final DatePickerPanel panel;

   PopupDismissListener(DatePickerPanel panel) {
      this.panel = panel;
   }

   @Override
   public void eventDispatched(AWTEvent event) {
      // A MouseEvent's paramString starts with its event id name, so the first comma-separated
      // token identifies presses.
      if(this.panel.isVisible() && "MOUSE_PRESSED".equalsIgnoreCase(event.paramString().split(",")[0])) {
         if(event.getSource() instanceof JMenuItem) {
            return;
         }

         if(event.getSource() == this.panel.anchor) {
            this.panel.anchor.setActive(true);
         } else {
            this.panel.anchor.setActive(false);
         }

         // The panel's corner and the press point are both converted to screen coordinates, so
         // they can be compared even when the press comes from another component.
         Point leftCorner = new Point();
         SwingUtilities.convertPointToScreen(leftCorner, this.panel);
         Rectangle popupBounds = new Rectangle(leftCorner, new Dimension(this.panel.getWidth(), this.panel.getHeight()));
         Point mouse = ((MouseEvent)event).getPoint();
         SwingUtilities.convertPointToScreen(mouse, ((MouseEvent)event).getComponent());
         // A press outside the panel closes the popup and stops listening.
         if(!popupBounds.contains(mouse)) {
            this.panel.popup.hide();
            Toolkit.getDefaultToolkit().removeAWTEventListener(this.panel.globalListener);
         }

      }
   }
}
