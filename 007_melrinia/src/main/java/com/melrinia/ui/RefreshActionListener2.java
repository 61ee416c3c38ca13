/*
 * An action listener that, on each event, first runs the owner's refresh action and then reloads
 * the owner's data.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener2 implements ActionListener {
    final DialogController owner;
  
    RefreshActionListener2(DialogController owner) {
        this.owner = owner;
    }
  
    public void actionPerformed(ActionEvent e) {
        this.owner.refreshAction.refresh();
        this.owner.reloadData();
    }
}
