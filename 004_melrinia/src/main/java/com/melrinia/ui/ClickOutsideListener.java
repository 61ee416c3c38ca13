package com.melrinia.ui;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Closes the popup when the mouse is pressed anywhere outside its on-screen bounds.
 */
class ClickOutsideListener implements AWTEventListener {

  final PeriodSelectorPopup popup;

  ClickOutsideListener(PeriodSelectorPopup popup) {
    this.popup = popup;
  }

  @Override
  public void eventDispatched(AWTEvent event) {
    // если меню видно и произошло нажатие кнопки мыши
    if (popup.isVisible() &&
        "MOUSE_PRESSED".equalsIgnoreCase(event.paramString().split(",")[0])) {
      // A press on a menu item is left to that item to handle. This keeps the popup from being
      // closed under it.
      if (event.getSource() instanceof JMenuItem) {
        return;
      }

      Point pos = new Point();
      //получим позицию меню на экране
      SwingUtilities.convertPointToScreen(pos, popup);
      Rectangle bounds = new Rectangle(pos, popup.getSize());

      //позиция события
      Point mouse = ( (MouseEvent)/*MOUSE_PRESSED */event).getPoint();

      // Both the popup origin and the click point are converted to screen coordinates so they can
      // be compared.
      SwingUtilities.convertPointToScreen(
        mouse,
        ( (MouseEvent)/*MOUSE_PRESSED */event).getComponent());

      // если событие произошло вне меню
      if (!bounds.contains(mouse)) {
        popup.close();
      }
    }
  }

}
