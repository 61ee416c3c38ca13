package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that invokes the owning dialog's close handler.
 *
 */
class CloseAction extends AbstractAction {
    //~ Instance fields --------------------------------------------------------

    final ClosableDialog owner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new CloseAction object.
     *
     * @param  dialog  owning dialog.
     */
    CloseAction(ClosableDialog dialog) {
        super();
        owner = dialog;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.close();
    }
}
