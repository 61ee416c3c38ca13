/*
 * Table cell renderer that wraps text at word boundaries and grows the row to fit it. Each call
 * sizes the area to the column width so the preferred height reflects the wrapped lines. It takes
 * the larger of that height and maxCellHeight for the row, and sets the row height only when it
 * differs.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class TextAreaCellRenderer extends JTextArea implements TableCellRenderer {
    public TextAreaCellRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                    boolean isSelected, boolean hasFocus, int row, int column) {
        ConfigColumnModel columns = (ConfigColumnModel)table.getColumnModel();
        ConfigurableTableColumn tableColumn = (ConfigurableTableColumn)columns.getColumn(column);
        setText((value == null) ? "" : value.toString());
        // A non-resizable column reports its construction width here. Sizing first makes
        // getPreferredSize wrap at that width.
        setSize(tableColumn.getWidth(), getPreferredSize().height);
        //check: if larger than text row heights set by other columns - increase row height and repaint
        int preferredHeight = getPreferredSize().height;
        int cellHeight = ((ResizableTable)table).maxCellHeight(row, column);
        if (cellHeight > preferredHeight) {
            preferredHeight = cellHeight;
        }
        // The equality check skips setRowHeight when nothing changed; setRowHeight triggers a
        // relayout and repaint that renders this cell again.
        if (table.getRowHeight(row) != preferredHeight) {
            table.setRowHeight(row, preferredHeight);
        }
        //two pixels of empty space to each side
        setBorder(new EmptyBorder(0, 2, 0, 2));
        return this;
    }
}
