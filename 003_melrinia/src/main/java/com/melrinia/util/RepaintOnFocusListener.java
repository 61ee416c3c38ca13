/*
 * Repaints text components when they gain or lose focus.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

/**
 * Перерисовывает текстовый компонент (или его прокручиваемую панель)
 * при получении и потере фокуса.
 */
class RepaintOnFocusListener implements FocusListener {
  public void focusGained(FocusEvent e) {
    repaintComponent(e.getComponent());
  }

  public void focusLost(FocusEvent e) {
    repaintComponent(e.getComponent());
  }

  private void repaintComponent(Component pane) {
    // A JTextArea or JTextPane inside a JViewport has the viewport's parent repainted instead of
    // itself. One outside a viewport is not repainted, and other text components repaint
    // themselves.
    if (pane instanceof JTextArea || pane instanceof JTextPane) {
      if (pane.getParent() instanceof JViewport) {
        pane.getParent().getParent().repaint();
      }
    }
    else if (pane instanceof JTextComponent) {
      pane.repaint();
    }
  }
}
