package com.melrinia.swing.table;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// ---------------------------------------------------------- 
/** This class implements {@code WindowListener} interface for
 * closing the owning {@code SearchDialog} when its window is closing.
 */
class WindowCloseListener extends WindowAdapter {

    /** The owner window */
    final SearchDialog owner;

    // ------------------------------------------------------ 
    /** Constructor
     */
    WindowCloseListener(SearchDialog owner) {
        super();
        this.owner = owner;
    }

    // ------------------------------------------------------ 
    /** Upon window closure, closes the search dialog
     */
    @Override
    public void windowClosing(WindowEvent e) {
        // Fires only on a close request from the window system or user, not on a programmatic
        // dispose, so closing through the dialog itself does not re-enter this path.
        owner.closeDialog();
    }

}
