/*
 * Popup-menu listener for an ActionDropDownButton that keeps both its action button and its
 * drop-down button in rollover state while the popup shows, and clears that state on both when the
 * popup hides.
 */
package com.melrinia.util;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupRolloverListener implements PopupMenuListener {

    final ActionDropDownButton owner;

    PopupRolloverListener(ActionDropDownButton owner) {
        this.owner = owner;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        owner.actionButton.getModel().setRollover(true);
        owner.dropDownButton.getModel().setRollover(true);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        owner.actionButton.getModel().setRollover(false);
        owner.dropDownButton.getModel().setRollover(false);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
