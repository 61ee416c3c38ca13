/*
 * Maps clicks on a CalendarPopup's navigation labels to month or year steps by the label's exact
 * text: single arrows with surrounding spaces step a month, double arrows a year; other text and
 * other mouse events do nothing.
 */
package com.melrinia.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

class NavigationClickListener implements MouseListener {

   final CalendarPopup owner;

   NavigationClickListener(CalendarPopup owner) {
      this.owner = owner;
   }

   public void mouseClicked(MouseEvent e) {
      String buttonType = ((JLabel) e.getComponent()).getText();
      if (" > ".equals(buttonType)) {
         owner.nextMonth();
      } else if (" < ".equals(buttonType)) {
         owner.previousMonth();
      } else if (">>".equals(buttonType)) {
         owner.nextYear();
      } else if ("<<".equals(buttonType)) {
         owner.previousYear();
      }
   }

   public void mouseEntered(MouseEvent e) {}

   public void mouseExited(MouseEvent e) {}

   public void mousePressed(MouseEvent e) {}

   public void mouseReleased(MouseEvent e) {}

}
