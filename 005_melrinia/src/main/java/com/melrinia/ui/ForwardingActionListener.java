/*
 * Starts the owning PIN dialog's verification whenever its action source fires, and ignores the
 * event's contents.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener
{
  final PinCodeDialog owner;

  ForwardingActionListener(PinCodeDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent ev)
  {
    owner.startVerification();
  }
}
