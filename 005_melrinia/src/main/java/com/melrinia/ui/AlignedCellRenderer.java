/*
 * Renders table cells in two ways. HashMap values go to a TickerRowRenderer panel, and any other
 * value goes to the inherited label, which takes its horizontal alignment from the column's
 * ColumnFormat. Both kinds get a 2-pixel border on each side and black text.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class AlignedCellRenderer extends DefaultTableCellRenderer
{
    private TickerRowRenderer mapRenderer = new TickerRowRenderer();

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The table's column model must be an ExtendedColumnModel whose columns are ColumnFormat
        // objects; otherwise these casts throw ClassCastException.
        ColumnFormat colFormat = (ColumnFormat) ((ExtendedColumnModel) table.getColumnModel()).getColumn(column);
        Color c = Color.black;
        Component comp;
        if(value instanceof HashMap)
        {
            comp =  (JPanel)mapRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            ((JComponent)comp).setBorder(new EmptyBorder(0, 2, 0, 2));
        }
        else
        {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(colFormat.getAlignment());
            label.setVerticalAlignment(JLabel.TOP);
            label.setBorder(new EmptyBorder(0, 2, 0, 2));
            comp = label;
        }
        // This runs after either branch, so black replaces any selection foreground the renderers
        // chose.
        comp.setForeground(c);
        return comp;
    }
}
