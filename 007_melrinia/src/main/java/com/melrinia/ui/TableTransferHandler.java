/*
 * Copies table cells as tab-separated text plus an HTML table. When row or column selection is
 * disabled, all rows or all columns are taken; otherwise only the selected ones. LazyValue cells
 * are formatted by the ValueFormatter using their own type, other cells use toString, and a null
 * cell becomes empty. getSourceActions offers only COPY, so cells are never moved.
 */
package com.melrinia.ui;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;

public class TableTransferHandler extends TransferHandler implements UIResource {

    private static final long serialVersionUID = 1L;

    /**
     * One formatter per handler, so its value caches persist from one copy to the next.
     */
    private ValueFormatter formatter = new ValueFormatter();

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (!(c instanceof JTable)) {
            return null;
        }

        JTable table = (JTable) c;
        // With both selection kinds off there is nothing to copy, so no transferable is made.
        if (!table.getRowSelectionAllowed() && !table.getColumnSelectionAllowed()) {
            return null;
        }

        int[] rows = null;
        if (!table.getRowSelectionAllowed()) {
            int rowCount = table.getRowCount();
            rows = new int[rowCount];
            for (int counter = 0; counter < rowCount; counter++) {
                rows[counter] = counter;
            }
        } else {
            rows = table.getSelectedRows();
        }

        int[] cols = null;
        if (!table.getColumnSelectionAllowed()) {
            int colCount = table.getColumnCount();
            cols = new int[colCount];
            for (int counter = 0; counter < colCount; counter++) {
                cols[counter] = counter;
            }
        } else {
            cols = table.getSelectedColumns();
        }

        // Passing this check means every row ends in a tab and the text ends in a newline. The two
        // deleteCharAt calls below rely on that.
        if (rows == null || cols == null || rows.length == 0 || cols.length == 0) {
            return null;
        }

        StringBuffer plain = new StringBuffer();
        StringBuffer html = new StringBuffer();

        html.append("<html>\n<body>\n<table>\n");

        for (int row = 0; row < rows.length; row++) {
            html.append("<tr>\n");
            for (int col = 0; col < cols.length; col++) {
                Object value = table.getValueAt(rows[row], cols[col]);
                String valStr = "";
                if (value != null) {
                    if (value instanceof LazyValue) {
                        String type = ((LazyValue) value).getType();
                        Object raw = ((LazyValue) value).getValue();

                        valStr = formatter.formatValue(raw, type);
                    } else {
                        valStr = value.toString();
                    }
                }
                // Example: a 2x2 selection a, b / c, d yields the plain text a\tb\nc\td.
                plain.append(valStr + "\t");
                html.append("  <td>" + valStr + "</td>\n");
            }
            //we want a newline at the end of each line and not a tab
            plain.deleteCharAt(plain.length() - 1).append("\n");
            html.append("</tr>\n");
        }

        //remove the last newline
        plain.deleteCharAt(plain.length() - 1);
        html.append("</table>\n</body>\n</html>");

        return new HtmlTransferable(
                plain.toString(), html.toString());
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }
}
