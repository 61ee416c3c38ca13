package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Header cell of the ticker tables: the column caption, with an arrow on the columns the rows are
 * sorted by.
 */
class HeaderCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, false, false, row, column);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        label.setBackground(UIManager.getColor("TableHeader.background"));
        label.setIcon(null);
        if (table != null) {
            TableColumn tc = table.getColumnModel().getColumn(column);
            if (tc instanceof ConfigurableTableColumn) {
                int order = ((ConfigurableTableColumn) tc).getSortOrder();
                if (order != ConfigurableTableColumn.SORT_NONE) {
                    label.setIcon(UIManager.getIcon(order == ConfigurableTableColumn.SORT_ASC
                            ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
                }
            }
        }
        return label;
    }
}
