/*
 * Handles the dialog's confirm action: choosing the new-user entry resets the panel, otherwise the
 * typed password is checked before the confirm listener is notified.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener implements ActionListener{

    final FocusHolder panel;

    DialogActionListener(FocusHolder panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt) {
        Object selectedUser = panel.userCombo.getSelectedItem();
        // Identity comparison, so only the NEW_USER sentinel object itself triggers the reset.
        if (UserInfo.NEW_USER == selectedUser) {
            //create new user dialog
            panel.setVisible(false);
            panel.reset();
            panel.setVisible(true);
        } else if (panel.confirmListener!= null ) {
            char[] password = panel.passwordField.getPassword();
            // When the check fails nothing more happens, and the confirm listener never sees the
            // event.
            if( FocusHolder.checkPassword(panel, password) ) {
                panel.confirmListener.actionPerformed(evt);
            }
        }
    }
}
