/*
 * Keeps both parts of a MenuButton, its main button and its arrow button, in rollover state while
 * their popup menu is visible, and clears that state when the menu hides.
 */
package com.melrinia.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupRolloverListener implements PopupMenuListener {
  final MenuButton menuButton;

  PopupRolloverListener(MenuButton menuButton) {
    this.menuButton = menuButton;
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    menuButton.button.getModel().setRollover(true);
    menuButton.arrowButton.getModel().setRollover(true);
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    menuButton.button.getModel().setRollover(false);
    menuButton.arrowButton.getModel().setRollover(false);
  }

  /**
   * Cancellation does nothing here; the rollover is cleared only in popupMenuWillBecomeInvisible.
   */
  public void popupMenuCanceled(PopupMenuEvent e) {
  }
}
