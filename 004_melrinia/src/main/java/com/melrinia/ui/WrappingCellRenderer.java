/*
 * Renders table cells as word-wrapped text and resizes each row to fit the wrapped text. Colours
 * follow the table's selection state, and the same component is reused for every cell.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

class WrappingCellRenderer extends JTextArea implements TableCellRenderer {

  public WrappingCellRenderer() {
    setWrapStyleWord(true);
    setLineWrap(true);
  }

  public Component getTableCellRendererComponent(JTable table,
                                                 Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }
    // Cell values must be strings or null; other types cause a ClassCastException.
    setText((String) value);
    int fontHeight = (int) getMinimumSize().getHeight();
    // The row height is changed only when it differs, which avoids repeating a layout each time
    // the same cell is rendered.
    if (table.getRowHeight(row) != fontHeight) {
      table.setRowHeight(row, fontHeight);
    }
    setFont(table.getFont());
    return this;
  }
}
