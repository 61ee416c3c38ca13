package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Picks a renderer by value type and sets colours from selection, the model's selected row, the
 * row background and row parity.
 */
public class ColoredTableCellRenderer implements TableCellRenderer {
  private Color stripeColor = new Color(237, 237, 237);
  private Color selectedColor = new Color(90, 154, 232);
  private Color selectedAltColor = new Color(90, 154, 232);
  private Color selectionBackground = new Color(201, 226, 249);
  private Color focusedSelectionColor = new Color(120, 184, 255);

  private ValueFormatter valueFormatter;

  private TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
  private TableCellRenderer imageRenderer = new HorizontalIconRenderer();
  private TableCellRenderer booleanRenderer = new BooleanCellRenderer();
  private TableCellRenderer multilineRenderer = new WrappingCellRenderer();

  public ColoredTableCellRenderer(ValueFormatter valueFormatter) {
    this.valueFormatter = valueFormatter;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    JComponent cellRenderer;

    RowTableModel model = (RowTableModel) table.getModel();

    TableCell rowInfo = model.getRow(row);

    boolean isEnabled = rowInfo.isEnabled();
    int fontStyle = rowInfo.getFontStyle();
    Color rowColor = rowInfo.getForeground();

    int modelColumn = table.getColumnModel().getColumn(column).getModelIndex();
    String cellEditor = null;

    // A ColoredValue gives the colour, the editor hint and the value shown; otherwise the hint is
    // the managed column's tooltip or the header title.
    if (value instanceof ColoredValue) {
      ColoredValue cValue = (ColoredValue) value;
      if (cValue.getColor() != null) {
        rowColor = cValue.getColor();
      }
      cellEditor = cValue.getText();
      value = cValue.getValue();
    } else {
      // Casting is only valid if the table is also a BufferedTable.
      if (((BufferedTable)(Object)table).isManaged()) {
        ActionInfo cInfo = (ActionInfo) ((BufferedTable)(Object)table).getColumnData().get(model.getPropertyName(modelColumn));
        if (cInfo != null) {
          cellEditor = cInfo.getTooltip();
        }
      } else {
        cellEditor = model.getHeaderTitle(modelColumn);
      }
    }

    // The model's own selected row, separate from the JTable selection flag.
    boolean isSelectedRow = model.getSelectedRow() == row;

    if (value instanceof Image) {
      cellRenderer = (JLabel)imageRenderer.getTableCellRendererComponent(table, new ImageIcon((Image)value),
          isSelected, hasFocus, row, column);
    } else
    if (value instanceof Boolean) {
      cellRenderer = (JCheckBox) booleanRenderer.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);
      ComponentAlignment.setTopAlign(cellRenderer);
    } else
    if ("multiline-text".equalsIgnoreCase(cellEditor)) {
      cellRenderer = (JComponent) multilineRenderer.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);
      ComponentAlignment.setBottomAlign(cellRenderer);
    } else {
      String val = valueFormatter.formatValue(value, cellEditor);
      // Focus is passed as false, so the default renderer draws no focus border.
      JLabel label = (JLabel)defaultRenderer.getTableCellRendererComponent(table, val, isSelected, false, row, column);
      if (isSelected) {
        label.setForeground(Color.WHITE);
      } else {
        label.setForeground(rowColor);
      }
      int alignment = model.getColumnAlignment(modelColumn);
      label.setHorizontalAlignment(alignment);
      if (alignment != SwingConstants.CENTER) {
        // Adds 4 pixels of padding on the aligned side; centred text gets none.
        label.setBorder(BorderFactory.createEmptyBorder(0, (alignment == SwingConstants.LEFT)?4:0, 0, (alignment == SwingConstants.RIGHT)?4:0));
      }

      cellRenderer = label;
    }
    cellRenderer.setEnabled(isEnabled);
    // Если шрифт изменился, обновляем его.
    // Проверяем на отличие, чтоб не заставлять JVM перевычислять размер строки
    // для каждой отрисовки.
    Font tFont = cellRenderer.getFont();
    // The font is changed only when the style differs, so the text size is not remeasured on every
    // paint.
    if (tFont.getStyle() != fontStyle) {
      cellRenderer.setFont(tFont.deriveFont(fontStyle));
    }
    // Background depends on selection, the model's selected row and row parity
    boolean isEvenRow = row%2 == 0;
    Color c;
    if (isSelected) {
      if (isSelectedRow) {
        c = focusedSelectionColor;
      } else {
        // selectedColor and selectedAltColor are equal, so selected rows look the same whatever
        // their parity.
        c = !isEvenRow ? selectedAltColor : selectedColor;
      }
    } else {
      Color rowBack = rowInfo.getBackground();
      if (isSelectedRow) {
        // A row background is darkened for the model's selected row; without one,
        // selectionBackground is used.
        if (rowBack == null) {
          c = selectionBackground;
        } else {
          c = rowBack.darker();
        }
      } else {
        if (rowBack == null) {
          // Unselected rows with no background alternate: odd rows grey, even rows white.
          c = !isEvenRow ? stripeColor : Color.white;
        } else {
          c = rowBack;
        }
      }
    }
    cellRenderer.setBackground(c);

    return cellRenderer;
  }
}
