/*
 * Scrolls the dialog's task scheduler while Ctrl is held: positive wheel rotation scrolls down,
 * negative scrolls up, and zero rotation or no Ctrl does nothing.
 */
package com.melrinia.ui;

import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class MouseWheelHandler2 implements MouseWheelListener {
  final DialogController window;

  MouseWheelHandler2(DialogController displayWindow) {
    window = displayWindow;
  }

  public void mouseWheelMoved(MouseWheelEvent mouseWheel)
  {
    if (((mouseWheel.getModifiers()) & 
         InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
    {
      if (mouseWheel.getWheelRotation() > 0)
        window.taskScheduler.scrollDown();
      
      if (mouseWheel.getWheelRotation() < 0)
        window.taskScheduler.scrollUp();
    }
  }
}
