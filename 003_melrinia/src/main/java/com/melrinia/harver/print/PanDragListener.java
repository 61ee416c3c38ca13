/*
 * Pans the preview by dragging. Each drag event moves both scroll bars of the frame's page canvas
 * opposite to the pointer's movement since the stored lastX and lastY, then saves the new
 * position.
 */
package com.melrinia.harver.print;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

// Pan'оруется перетаскиванием страницы
class PanDragListener
    extends MouseMotionAdapter {

  final PrintPreviewFrame panel;

  PanDragListener(PrintPreviewFrame panel) {
    this.panel = panel;
  }

  // Перетаскивание просмотра
  @Override
  public void mouseDragged(MouseEvent event) {
    int mouseX = (int) (event.getComponent().getLocationOnScreen().getX() + event.getX());
    int mouseY = (int) (event.getComponent().getLocationOnScreen().getY() + event.getY());
    // For example, lastX 100 and mouseX 110 lower the horizontal value by 10.
    panel.pageCanvas.getHorizontalScrollBar().setValue(panel.pageCanvas.getHorizontalScrollBar().getValue() + panel.lastX -
        mouseX);
    panel.pageCanvas.getVerticalScrollBar().setValue(panel.pageCanvas.getVerticalScrollBar().getValue() + panel.lastY -
        mouseY);
    panel.lastX = mouseX;
    panel.lastY = mouseY;
  }
}
