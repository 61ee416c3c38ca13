package com.melrinia.ui;

/**
 * Moves focus from the listener's text field on to the next component. It is a Runnable so that
 * the move can be deferred.
 */
class FocusTransferTask implements Runnable {

  final AutoFocusTransferListener target;

  FocusTransferTask(AutoFocusTransferListener target) {
    this.target = target;
  }

  @Override
  public void run() {
    target.textField.transferFocus();
  }

}
