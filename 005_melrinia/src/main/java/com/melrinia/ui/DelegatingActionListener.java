/*
 * Sends every action event to the owning window's onActionPerformed and ignores the event's
 * details, so one window handler serves any source.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener
{
  final ClosableWindow owner;

  DelegatingActionListener(ClosableWindow owner)
  {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent ev)
  {
    owner.onActionPerformed();
  }
}
