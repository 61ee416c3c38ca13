/*
 * Shows table cells in one configurable foreground color over the table's own background, then
 * lets DefaultTableCellRenderer fill in the value, border and selection colors.
 */
package com.melrinia.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColoredCellRenderer extends DefaultTableCellRenderer {

    private Color foregroundColor = Color.BLACK;

    protected ColoredCellRenderer() {
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)
    {
        setFont(getFont().deriveFont(Font.PLAIN));
        // DefaultTableCellRenderer stores the color passed to setForeground as its unselected
        // foreground, so the super call below applies it to unselected cells while selected cells
        // still get the table's selection colors; the background works the same way.
        setForeground(foregroundColor);
        setBackground(table.getBackground());
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        return this;
    }

}
