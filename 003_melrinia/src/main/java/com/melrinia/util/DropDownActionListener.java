package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the drop-down button's menu under the button when its arrow half is pressed.
 */
class DropDownActionListener implements ActionListener {

    final ActionDropDownButton owner;

    DropDownActionListener(ActionDropDownButton owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.popupMenu.show(owner, 0, owner.getHeight());
    }
}
