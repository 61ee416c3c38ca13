/*
 * A header renderer and a mouse listener in one object. It draws a check box in a table header
 * column and shows it ticked when every row holds a true value in that column. A click on it sets
 * every row in the column to the new state. It registers itself on the header at construction, but
 * clicks act only once it is also installed as a column's header renderer. sortColumn, set during
 * rendering, links drawing to click handling.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableHeaderCheckBox extends JCheckBox implements MouseListener, TableCellRenderer
{
    /**
     * Static, so every instance shares this rectangle; paint sets all four of its fields before
     * each use.
     */
    private static Rectangle sharedBounds = new Rectangle();

    /**
     * View column index from the last render; clicks act only on this column.
     */
    private int sortColumn;
    private Color borderColor = Color.gray;

    public TableHeaderCheckBox(JTableHeader header)
    {
        super();
        header.addMouseListener(this);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (table != null)
        {
            JTableHeader header = table.getTableHeader();
            if (header != null)
            {
                this.setForeground(header.getForeground());
                this.setBackground(header.getBackground());
                this.setFont(header.getFont());
                // Rows are scanned only while the table is on screen; otherwise the tick state
                // stays as it was.
                if (table.isShowing())
                    setSelected(allRowsSelected(table));
            }
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // Records the view column so that allRowsSelected and mouseClicked know which column this
        // renderer draws.
        sortColumn = column;
        return this;
    }

    /**
     * Draws a gradient background, a darker bottom line and a right border line, then paints the
     * check box with no opaque fill so the gradient stays visible.
     */
    public void paint(Graphics g)
    {
        sharedBounds.width=getWidth();
        sharedBounds.height=getHeight();
        sharedBounds.x=sharedBounds.y=0;
        SwingPainter.drawSplitGradient(g, sharedBounds, false);
        g.setColor(getBackground().darker().darker());
        g.drawLine(0,sharedBounds.height-1,sharedBounds.width,sharedBounds.height-1);
        g.setColor(borderColor);
        g.drawLine(sharedBounds.width-1,0,sharedBounds.width-1,sharedBounds.height);
        setOpaque(false);
        paintComponent(g);
    }

    /**
     * Requires a RowTableModel. Boolean cells must be true and String cells must be "1", and
     * ColoredValue wrappers are unwrapped first. Other values leave the result as it is. The scan
     * stops at the first unselected row, and an empty table yields true.
     */
    private boolean allRowsSelected(JTable table)
    {
        boolean allSelected = true;
        RowTableModel tableModel = (RowTableModel)table.getModel();
        int rowCount = tableModel.getRowCount();
        for (int i = 0; i < rowCount && allSelected; i++)
        {
            // The view index is converted to a model index, because columns can be reordered in
            // the view.
            Object obj = tableModel.getValueAt(i, table.convertColumnIndexToModel(this.sortColumn));
            if (obj instanceof ColoredValue) obj = ((ColoredValue)obj).getValue();
            if (obj instanceof Boolean)
            {
                allSelected = ((Boolean)obj).booleanValue() ? true : false;
            } else if (obj instanceof String)
                allSelected = "1".equals(obj);
        }
        return allSelected;
    }

    public void mouseClicked(MouseEvent event)
    {
        JTableHeader tableHeader = (JTableHeader)event.getSource();
        JTable table = tableHeader.getTable();
        if (!table.isEnabled()) return;

        TableColumnModel tableColumnModel = table.getColumnModel();

        // Finds the column under the pointer by its x position; -1 means the click fell outside
        // every column.
        int columnIndex = tableColumnModel.getColumnIndexAtX(event.getX());

        if (columnIndex == -1) return;
        TableColumn column = tableColumnModel.getColumn(columnIndex);
        // Ignores clicks on header columns drawn by any other renderer.
        if (column.getHeaderRenderer() != this) return;

        // Only an event with a click count of 1 toggles, so the second event of a double click,
        // with count 2, is ignored.
        if (columnIndex == sortColumn && event.getClickCount() == 1 && sortColumn != -1)
        {
            setSelected(!isSelected());
            RowTableModel tableModel = (RowTableModel)table.getModel();
            Boolean selected = new Boolean(isSelected());
            // Writes the new Boolean into every row at the column's model index. The header is
            // then repainted because its tick changed.
            for (int i = 0; i < tableModel.getRowCount(); i++)
                tableModel.setValueAt(selected, i, column.getModelIndex());
            ((JTableHeader)event.getSource()).repaint();
        }
    }

    /**
     * Only clicks matter, so this and the other MouseListener methods below are empty.
     */
    public void mousePressed(MouseEvent mouseEvent)
    {
    }

    public void mouseReleased(MouseEvent mouseEvent)
    {
    }

    public void mouseEntered(MouseEvent mouseEvent)
    {
    }

    public void mouseExited(MouseEvent mouseEvent)
    {
    }
}
