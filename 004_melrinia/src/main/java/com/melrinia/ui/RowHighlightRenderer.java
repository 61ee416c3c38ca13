/*
 * Renders each cell of a table whose model is a LettersTableModel, whose column model is a
 * ConfigColumnModel and which is itself a ResizableTable. Images go to a centred icon renderer.
 * Other values become text, through AmountFormatter for BigDecimal and the ValueFormatter
 * otherwise, shown in a text area for editable columns or in a label for other columns. Each cell
 * then gets a bold or plain font from its row record, an alternating stripe background, and its
 * preferred height is reported back to the table.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.math.BigDecimal;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class RowHighlightRenderer implements TableCellRenderer {
   /**
    * These defaults stay in effect when the look and feel gives no colour for the keys read in the
    * constructor.
    */
   private Color rowHighlight = new Color(230, 230, 230);
   private Color rowSelectionHighlight = new Color(185, 215, 246);
   private Color selectionBackground = new Color(185, 215, 246);
   private ValueFormatter valueFormatter;
   private TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
   private TableCellRenderer textRenderer = new TextAreaCellRenderer();
   private TableCellRenderer imageRenderer = new CenteredIconRenderer();

   public RowHighlightRenderer(ValueFormatter vf) {
      this.valueFormatter = vf;
      Color color = UIManager.getColor("Table.rowHighlightBackground");
      if (color != null) {
         this.rowHighlight = color;
      }

      color = UIManager.getColor("Table.rowHighlightSelectionBackground");
      if (color != null) {
         this.rowSelectionHighlight = color;
      }

      color = UIManager.getColor("Table.selectionBackground");
      if (color != null) {
         this.selectionBackground = color;
      }

   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // These casts require the model and column model types named above; any other types throw
      // ClassCastException.
      LettersTableModel ctm = (LettersTableModel)table.getModel();
      ConfigurableTableColumn col = (ConfigurableTableColumn)((ConfigColumnModel)table.getColumnModel()).getColumn(column);
      // The foreground stays black whether or not the cell is selected.
      Color fg = Color.black;
      Component cellComponent;
      if (value instanceof Image) {
         cellComponent = this.imageRenderer.getTableCellRendererComponent(table, new ImageIcon((Image)value), isSelected, hasFocus, row, column);
         ((JLabel)cellComponent).setBorder(new EmptyBorder(2, 0, 0, 0));
      } else {
         String valAsString;
         if (value instanceof BigDecimal) {
            valAsString = AmountFormatter.format((BigDecimal)value);
         } else {
            // A null second argument is passed, and the result is trimmed.
            valAsString = this.valueFormatter.formatValue(value, null).trim();
         }

         if (col.isEditable()) {
            JTextArea textArea = (JTextArea)this.textRenderer.getTableCellRendererComponent(table, valAsString, isSelected, hasFocus, row, column);
            textArea.setForeground(fg);
            // Each call installs a new BasicTextAreaUI on the area the renderer returns.
            textArea.setUI(new BasicTextAreaUI());
            cellComponent = textArea;
         } else {
            JLabel label = (JLabel)this.defaultRenderer.getTableCellRendererComponent(table, valAsString, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(col.getHorizontalAlignment());
            label.setVerticalAlignment(JLabel.TOP);
            label.setForeground(fg);
            label.setBorder(new EmptyBorder(0, 2, 0, 2));
            cellComponent = label;
         }
      }

      AbstractAttributes recAttrs = ctm.getRow(row);
      // deriveFont(int) takes a style: 1 is Font.BOLD and 0 is Font.PLAIN, so rows whose record
      // reports enabled are shown bold.
      cellComponent.setFont(cellComponent.getFont().deriveFont(recAttrs.getEnabled() ? 1 : 0));
      // Odd view rows (1, 3, 5) get the stripe colour. When selected they use selectionBackground
      // and even rows use rowSelectionHighlight; when not selected they use rowHighlight and even
      // rows use white.
      boolean colorHighlight = row % 2 == 1;
      Color bg;
      if (isSelected) {
         bg = colorHighlight ? this.selectionBackground : this.rowSelectionHighlight;
      } else {
         bg = colorHighlight ? this.rowHighlight : Color.white;
      }

      cellComponent.setBackground(bg);
      int preferredHeight = cellComponent.getPreferredSize().height;
      ((ResizableTable)table).setRowCellHeight(row, column, preferredHeight);
      return cellComponent;
   }
}
