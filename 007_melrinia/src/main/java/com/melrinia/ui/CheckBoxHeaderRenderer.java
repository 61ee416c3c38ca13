/*
 * Draws a check box in a table column header and uses it to toggle a boolean column for every row.
 * It registers itself as a mouse listener on the header it is given. Each render records the
 * column index and, while the table is showing, sets the box from whether every row in that column
 * holds a true value. A single click on that column's header flips the box, writes the new Boolean
 * to every row and repaints the header. The table's model must be a DocumentTableModel, since both
 * paths cast to it.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class CheckBoxHeaderRenderer
    extends      JCheckBox
    implements   MouseListener,
                 TableCellRenderer {

    /**
     * Static and reused by every instance; paint sets all four fields before drawing, so no values
     * carry over between calls.
     */
    private static Rectangle sharedBounds = new Rectangle();

    private Color borderColor = Color.gray;
    /**
     * Last column index passed to getTableCellRendererComponent; both the row scan and the click
     * handler depend on a render having set it.
     */
    private int   column;

    public CheckBoxHeaderRenderer(JTableHeader header) {
        header.addMouseListener(this);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int col) {
        if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
                if (table.isShowing()) {
                    // When the table is not showing, the box keeps its previous state.
                    setSelected(allRowsSelected(table));
                }
            }
        }
        // Set on each call because the same component is returned for every render.
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        column = col;

        return this;
    }

    @Override
    public void paint(Graphics g) {
        sharedBounds.width = getWidth();
        sharedBounds.height = getHeight();
        sharedBounds.x = sharedBounds.y = 0;
        // Draws the border first, then a darker bottom line and a gray right line, and finally the
        // check box over them; setOpaque(false) keeps paintComponent from filling the background
        // over those lines.
        BorderPainter.paintBorder(g, sharedBounds,
                                false);
        g.setColor(getBackground().darker().darker());
        g.drawLine(0, sharedBounds.height - 1,
                   sharedBounds.width, sharedBounds.height - 1);
        g.setColor(borderColor);
        g.drawLine(sharedBounds.width - 1, 0,
                   sharedBounds.width - 1, sharedBounds.height);

        setOpaque(false); paintComponent(g);
    }

    private boolean allRowsSelected(JTable table) {

        DocumentTableModel model =
            (DocumentTableModel) table.getModel();
        // The scan stops at the first row whose value counts as false. A Boolean counts by its
        // value, a String only if it is "1", and any other type leaves the result unchanged, so an
        // empty table gives true.
        boolean separate = true;

        for (int rowIt = 0;
             rowIt < model.getRowCount() && separate; rowIt++) {

            Object value = model.getValueAt(rowIt, column);
            // Lazy values are resolved so that the real Boolean or String is tested.
            if (value instanceof LazyValue) {
                value = ((LazyValue) value).getValue();
            }

            if (value instanceof Boolean) {
                separate = ((Boolean) value).booleanValue();
            }
            else if (value instanceof String) {
                separate = "1".equals(value);
            }
        }

        return separate;
    }

    public void mouseClicked(MouseEvent evt) {

        JTable              table;
        JTableHeader        header = (JTableHeader) evt.getSource();
        TableColumnModel    columnModel;
        int                 columnIndex;

        table = header.getTable();
        if (!table.isEnabled()) { return; }
        columnModel = table.getColumnModel();
        // The listener sees clicks on every header column, so the click is ignored unless it lands
        // on a column whose header renderer is this instance and which matches the recorded
        // column.
        columnIndex = columnModel.getColumnIndexAtX(evt.getX());

        if (columnIndex == -1) { return; }
        if (columnModel.getColumn(columnIndex).
            getHeaderRenderer() != this) {
            return;
        }

        if (columnIndex == column && evt.getClickCount() == 1 &&
            column != -1) {

            setSelected(!isSelected());
            DocumentTableModel model = (DocumentTableModel)
                table.getModel();
            // preloading selection bit value
            Boolean selectedBit = new Boolean(isSelected());
            for (int it = 0; it < model.getRowCount(); it++) {
                model.setValueAt(selectedBit,
                                 it, columnIndex);
            }
            header.repaint();
        }
    }

    public void mousePressed(MouseEvent evt) { }
    public void mouseReleased(MouseEvent evt) { }
    public void mouseEntered(MouseEvent evt) { }
    public void mouseExited(MouseEvent evt) { }
}
