/*
 * Renders each cell of a table backed by an ItemTableModel by choosing a delegate from the value:
 * images go to an icon renderer and Booleans to a Boolean renderer. Cells in a column titled
 * "combobox" go to a colored renderer, and everything else to a DefaultTableCellRenderer fed text
 * from the ValueFormatter. A ColoredItem is unwrapped first, supplying foreground color and label.
 * After delegation every result gets the row's enabled state, font style and a background from
 * selection, a per-item attribute or alternating stripes; JLabel results also get an overflow
 * tooltip.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.ColoredItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ItemTableCellRenderer implements TableCellRenderer {
    /**
     * Fallback colors, replaced in the constructor by any matching color the look and feel defines
     * in UIManager.
     */
    private Color stripeColor = new Color(237, 237, 237);
    private Color selectedStripeColor = new Color(185, 215, 246);
    private Color selectionColor = new Color(185, 215, 246);

    private TableCellRenderer defaultRenderer;
    private TableCellRenderer imageRenderer;
    private TableCellRenderer booleanRenderer;
    private TableCellRenderer comboRenderer;

    private ValueFormatter valueFormatter;

    public ItemTableCellRenderer(ValueFormatter valueFormatter) {
        defaultRenderer = new DefaultTableCellRenderer();
        imageRenderer = new IconCellRenderer();
        booleanRenderer = new BooleanCellRenderer();
        comboRenderer = new ColoredCellRenderer();

        this.valueFormatter = valueFormatter;

        Color lafColor = UIManager.getColor("Table.rowHighlightBackground");
        if (lafColor != null) {
            stripeColor = lafColor;
        }
        lafColor = UIManager.getColor("Table.rowHighlightSelectionBackground");
        if (lafColor != null) {
            selectedStripeColor = lafColor;
        }
        lafColor = UIManager.getColor("Table.selectionBackground");
        if (lafColor != null) {
            selectionColor = lafColor;
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

        // The cast limits this renderer to tables whose model is an ItemTableModel; row is passed
        // to the model as given.
        ItemTableModel model = (ItemTableModel) table.getModel();
        boolean isItemEnabled = model.isEditable(row);
        int rowStyle = model.getCellStyle(row);
        String cellLabel = null;
        Component result;
        Color foreground = Color.black;
        // A ColoredItem contributes its color (black stays when it is null), its label for
        // formatting and its inner value, which then drives the renderer choice below.
        if (value instanceof ColoredItem) {
            if (((ColoredItem) value).getColor() != null) {
                foreground = ((ColoredItem) value).getColor();
            }
            cellLabel = ((ColoredItem) value).getLabel();
            value = ((ColoredItem) value).getValue();
        }
        String column_title = ((ItemTableModel) table.getModel())
            .getTitle(table.convertColumnIndexToModel(column));
        if (value instanceof Image) {
            result = imageRenderer
                .getTableCellRendererComponent(table, new ImageIcon((Image) value), isSelected,
                    hasFocus, row, column);
        } else if (value instanceof Boolean) {
            result = booleanRenderer.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        } else if ("combobox".equalsIgnoreCase(column_title)) {
            ((ColoredCellRenderer) comboRenderer).setForegroundColor(foreground);
            result = comboRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);
        } else {
            // cellLabel is null unless the value came from a ColoredItem.
            String convertedText = valueFormatter.formatValue(value, cellLabel);
            JLabel defaultLabel = (JLabel) defaultRenderer.getTableCellRendererComponent(table,
                convertedText, isSelected, hasFocus, row, column);
            defaultLabel.setForeground(foreground);
            // Alignment is looked up by the column's model index, so it follows the column when
            // the user reorders columns.
            defaultLabel.setHorizontalAlignment(model.getAlignment(table.getColumnModel()
                .getColumn(column).getModelIndex()));
            result = defaultLabel;
        }

        // Applied after delegation so every branch, including image and Boolean cells, reflects
        // the model's editable state.
        result.setEnabled(isItemEnabled);

        Font f = result.getFont();
        // The font is re-derived only when its style differs; for example, a plain font with
        // rowStyle Font.BOLD becomes bold.
        if (f.getStyle() != rowStyle) {
            f = f.deriveFont(rowStyle);
            result.setFont(f);
        }

        boolean oddRow = row % 2 == 1;//1-stripe, 0-plain
        Color res;
        if (isSelected) {
            // Row 3 selected uses selectionColor and row 2 selected uses selectedStripeColor; row
            // 3 unselected with no backgroundColor attribute gets stripeColor, and row 2 gets
            // white.
            res = oddRow ? selectionColor : selectedStripeColor;
        } else {
            // The backgroundColor attribute must hold a Color or be absent, and it wins over
            // striping only for unselected rows.
            res = (Color) model.getItem(row).getAttribute("backgroundColor");
            if (res == null) {
                res = oddRow ? stripeColor : Color.white;
            }
        }
        result.setBackground(res);

        // The full value text becomes the tooltip only when the rendered text is wider than the
        // column. Otherwise the tooltip is cleared so it does not carry over to the next cell
        // drawn with the same component.
        if (result instanceof JLabel) {
            JLabel label = (JLabel) result;
            int cellWidth = table.getColumnModel().getColumn(column).getWidth();
            FontMetrics metrics = label.getFontMetrics(label.getFont());
            if (cellWidth > 0 && metrics.stringWidth(label.getText()) > cellWidth) {
                label.setToolTipText(value != null ? value.toString() : null);
            } else {
                label.setToolTipText(null);
            }
        }

        return result;
    }
}
