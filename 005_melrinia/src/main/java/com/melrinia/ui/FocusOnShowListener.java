/*
 * Moves keyboard focus to the owning panel's input field each time the watched component becomes
 * visible.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FocusOnShowListener
  extends ComponentAdapter
{
  final InputPanel owner;

  FocusOnShowListener(InputPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public void componentShown(ComponentEvent e)
  {
    owner.input.requestFocus();
  }
}
