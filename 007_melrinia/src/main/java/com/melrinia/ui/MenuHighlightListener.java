/*
 * Shows two buttons of the owner as rolled over while a popup menu is open. It sets the rollover
 * flag on both button models when the popup appears and clears it when the popup hides.
 */
package com.melrinia.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MenuHighlightListener implements PopupMenuListener {

    final MenuOwner owner;

    MenuHighlightListener(MenuOwner owner) {
        this.owner = owner;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        owner.firstButton.getModel().setRollover(true);
        owner.secondButton.getModel().setRollover(true);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        owner.firstButton.getModel().setRollover(false);
        owner.secondButton.getModel().setRollover(false);
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
