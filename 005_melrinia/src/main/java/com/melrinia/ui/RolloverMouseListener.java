/*
 * Keeps the rollover state of a menu holder's two buttons in step, so hovering over either one
 * highlights both.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RolloverMouseListener
  extends MouseAdapter
{
  final MenuHolder owner;

  RolloverMouseListener(MenuHolder owner)
  {
    this.owner = owner;
  }

  @Override
  public void mouseExited(MouseEvent ev)
  {
    // If the pointer leaves while the popup is open, both buttons stay highlighted; otherwise the
    // highlight is cleared.
    if (!owner.popup.isVisible())
    {
      owner.primary.getModel().setRollover(false);
      owner.secondary.getModel().setRollover(false);
    } else
    {
      owner.primary.getModel().setRollover(true);
      owner.secondary.getModel().setRollover(true);
    }
  }

  @Override
  public void mouseEntered(MouseEvent ev)
  {
    owner.primary.getModel().setRollover(true);
    owner.secondary.getModel().setRollover(true);
  }
}
