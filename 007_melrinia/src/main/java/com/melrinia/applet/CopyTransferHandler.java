package com.melrinia.applet;

import com.melrinia.ui.ColoredValue;
import com.melrinia.ui.RowTableModel;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * BufferedTable.copy: the selected rows as text, one line per row, the shown columns in view order
 * separated by tabs and formatted as the cells show them.
 */
class CopyTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        BufferedTable table = (BufferedTable) c;
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            return null;
        }
        RowTableModel model = table.getItemModel();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                if (column > 0) {
                    text.append('\t');
                }
                int modelColumn = table.convertColumnIndexToModel(column);
                Object value = model.getValueAt(rows[i], modelColumn);
                // The column type is the format name, unless the cell carries its own.
                String type = model.getHeaderTitle(modelColumn);
                if (value instanceof ColoredValue) {
                    ColoredValue cell = (ColoredValue) value;
                    if (cell.getText() != null) {
                        type = cell.getText();
                    }
                    value = cell.getValue();
                }
                text.append(table.getFormatter().formatValue(value, type));
            }
            text.append('\n');
        }
        return new StringSelection(text.toString());
    }
}
