package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Closes the settings dialog without applying anything.
 */
class CancelAction extends AbstractAction
{
    final SettingsDialog dialog;

    public CancelAction(SettingsDialog dialog)
    {
        super();
        this.dialog = dialog;
        // The label comes from the dialog's bundle, so that bundle must exist before this action
        // is built.
        putValue(Action.NAME, dialog.bundle.getString("cancelButton"));
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.dispose();
    }
}
