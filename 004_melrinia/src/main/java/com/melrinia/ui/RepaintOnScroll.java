package com.melrinia.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Листенер для прокручиваемой таблицы, который перерисовывает таблицу
 * при прокрутке.
 */
final class RepaintOnScroll implements AdjustmentListener {
  final ResizableTable panel;

  RepaintOnScroll(ResizableTable panel) {
    this.panel = panel;
  }

  /**
   * Every scroll step, horizontal or vertical, triggers a full repaint of the table panel.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.repaint();
  }
}
