package com.melrinia.ui;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Mouse helper class for list selection
 */
public final class ListMouseHandler implements MouseListener {

  /**
   * Real handler
   */
  private MouseListener delegate;

  /**
   * Constructor class
   * @param delegate incomming handler
   */
  public ListMouseHandler(MouseListener delegate) {
    // A null delegate is accepted; every handler checks for it, and then only the cursor changes.
    this.delegate = delegate;
  }

  /**
   * Function for catching mouse clicked event
   *
   * @param event incomming event
   */
  @Override
  public void mouseClicked(MouseEvent event) {
    if (delegate != null) {
      delegate.mouseClicked(event);
    }
  }

  /**
   * Function for catching mouse entered event
   *
   * @param event incomming event
   */
  @Override
  public void mouseEntered(MouseEvent event) {
    // The delegate runs first, then any JComponent source shows a hand cursor while hovered.
    if (delegate != null) {
      delegate.mouseEntered(event);
    }
    Object source = event.getSource();
    if (source instanceof JComponent) {
      ((JComponent)source).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
  }

  /**
   * Function for catching mouse exited event
   *
   * @param event incomming event
   */
  @Override
  public void mouseExited(MouseEvent event) {
    if (delegate != null) {
      delegate.mouseExited(event);
    }
    Object source = event.getSource();
    // The default cursor is restored on exit, after the delegate has run.
    if (source instanceof JComponent) {
      ((JComponent)source).setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Function for catching mouse pressed event
   *
   * @param event incomming event
   */
  @Override
  public void mousePressed(MouseEvent event) {
    if (delegate != null) {
      delegate.mousePressed(event);
    }
  }

  /**
   * Function for catching mouse released event
   *
   * @param event incomming event
   */
  @Override
  public void mouseReleased(MouseEvent event) {
    if (delegate != null) {
      delegate.mouseReleased(event);
    }
  }

}
