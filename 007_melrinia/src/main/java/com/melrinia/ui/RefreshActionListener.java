/*
 * On any action event, reloads the owning controller's data provider first and only then refreshes
 * the controller, in that order.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {
    final DialogController owner;

    RefreshActionListener(DialogController dialogController) {
        owner = dialogController;
    }

    public void actionPerformed(ActionEvent e) {
        owner.dataProvider.reload();
        owner.refresh();
    }
}
