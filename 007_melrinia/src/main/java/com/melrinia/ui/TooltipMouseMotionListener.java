package com.melrinia.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Определяет положение курсора в пределах таблицы и отображает всплывающую
 * подсказку. Если в ячейке первой строки присутствует ключ с именем "tooltip", то его
 * значение будет показано пользователю в соответствующей ячейке.
 */
class TooltipMouseMotionListener implements MouseMotionListener {

   final LayoutHost grid;

   TooltipMouseMotionListener(LayoutHost grid) {
      this.grid = grid;
   }

   public void mouseDragged(MouseEvent e) {
      // empty
   }

   /**
    * Tooltips are read only from cells in the first row; empty or out-of-range cells clear the
    * tooltip.
    */
   public void mouseMoved(MouseEvent e) {
      Point cell = grid.cellAt(e.getPoint());
      String tooltip = null;
      if (cell != null && cell.y == 0 && cell.x >= 0) { 
         Vector line = (Vector) grid.cells.get(cell.y);
         if (line != null && cell.x < line.size()) {
            ObservableItem data = (ObservableItem) line.get(cell.x);
            tooltip = data == null ? null : (String) data.getField("tooltip");
         }
      }
      grid.setToolTipText(tooltip);
   }
}
