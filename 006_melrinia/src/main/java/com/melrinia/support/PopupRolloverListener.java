/*
 * Keeps the owner's primary and secondary buttons drawn in rollover state while a popup menu is
 * showing, and clears that state when it hides; cancel does nothing itself.
 */
package com.melrinia.support;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupRolloverListener implements PopupMenuListener {

    final RolloverOwner owner;

    PopupRolloverListener(RolloverOwner rc) {
        owner = rc;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        owner.primary.getModel().setRollover(true);
        owner.secondary.getModel().setRollover(true);
    }   // popupMenuWillBecomeVisible()

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        owner.primary.getModel().setRollover(false);
        owner.secondary.getModel().setRollover(false);
    }   // popupMenuWillBecomeInvisible()

    public void popupMenuCanceled(PopupMenuEvent e) {}

}
