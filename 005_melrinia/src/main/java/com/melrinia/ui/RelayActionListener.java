/*
 * Closes the owning PIN dialog on any action event from the source it is attached to.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RelayActionListener implements ActionListener
{
  final PinCodeDialog owner;

  RelayActionListener(PinCodeDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent ev)
  {
    owner.close();
  }
}
