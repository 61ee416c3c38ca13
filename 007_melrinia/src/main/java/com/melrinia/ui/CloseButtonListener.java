package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * SearchDialog's Close button.
 */
class CloseButtonListener implements ActionListener {
    final SearchDialog owner;

    CloseButtonListener(SearchDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.close();
    }
}
