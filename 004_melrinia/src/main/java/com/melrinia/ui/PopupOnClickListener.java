/*
 * Shows a popup menu at the click point on the button that was clicked; the event source must be a
 * JButton or the cast fails.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

final class PopupOnClickListener extends MouseAdapter {
  final JPopupMenu popupMenu;

  PopupOnClickListener(JPopupMenu popupMenu) {
    this.popupMenu = popupMenu;
  }

  public void mouseClicked(MouseEvent e) {
    // The click coordinates are relative to the source button, which is also the invoker passed to
    // show.
    popupMenu.show((JButton)e.getSource(), e.getX(), e.getY());
  }
}
