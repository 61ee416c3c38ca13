/*
 * Moves keyboard focus from the owner's text field to the next component when run.
 */
package com.melrinia.ui;

class FocusTransferTask implements Runnable {

    final MaxLengthFocusListener owner;

    FocusTransferTask(MaxLengthFocusListener owner) {
        this.owner = owner;
    }

    public void run() {
        owner.textField.transferFocus();
    }
}
