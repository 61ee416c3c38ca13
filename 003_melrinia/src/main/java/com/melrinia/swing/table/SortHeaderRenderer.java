/*
 * Renders header cells for an ItemTableModel. getTableCellRendererComponent copies the header's
 * colors and font, sets the title and, for a sorted column when sorting is enabled, a SortIcon
 * with direction, primary flag and priority. paint then draws the gradient, text, icon and
 * separator lines by hand. One instance serves every column, so each call resets text, border and
 * icon.
 */
package com.melrinia.swing.table;

import com.melrinia.util.SwingPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class SortHeaderRenderer extends DefaultTableCellRenderer {
    /**
     * Shared across all instances; paint resets every field of them before laying out each cell.
     */
    private static Rectangle viewRect = new Rectangle();
    private static Rectangle textRect = new Rectangle();
    private static Rectangle iconRect = new Rectangle();

    private Color gridColor = Color.gray;
    private final ItemTableModel model;

    public SortHeaderRenderer(ItemTableModel model) {
        this.model = model;
        setLayout(new BorderLayout());
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // Without a table the view column index is used as the model index; with one it is mapped
        // through the column model, so sort state follows a reordered column.
        int sortedColumn = column;
        if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
            gridColor = table.getGridColor();
            sortedColumn = table.getColumnModel().getColumn(column).getModelIndex();
        }

        setText((value == null) ? "" : String.valueOf(value));
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // Cleared first so an unsorted column does not keep the icon of the column rendered before
        // it.
        setIcon(null);

        if (model.isSortingEnabled()) {
            int primary = model.getPrimarySortColumn();
            int sortDirection = model.getSortDirection(sortedColumn);
            String field = model.getFieldName(sortedColumn);
            // Sort priority is looked up by field name rather than by column index.
            int priority0 = model.getSortPriority(field);

            // 0 means the column is not sorted, 1 means ascending
            if (sortDirection != 0) {
                // For example, the primary column sorted ascending with priority 0 gets a
                // selected, upward icon labeled 1.
                setIcon(new SortIcon(primary == sortedColumn, sortDirection == 1, priority0));
            }
        }

        return this;
    }

    @Override
    public void paint(Graphics g) {
        String text = getText();
        Icon icon = getIcon();
        FontMetrics fm = g.getFontMetrics();

        viewRect.width = getWidth();
        viewRect.height = getHeight();
        viewRect.x = viewRect.y = iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;
        textRect.x = textRect.y = textRect.width = textRect.height = 0;

        // The gradient is told whether a SortIcon is present; the inherited label painting is not
        // used.
        SwingPainter.drawSplitGradient(g, viewRect, icon instanceof SortIcon);
        String clippedText = SwingUtilities.layoutCompoundLabel(this, fm, text, icon, getVerticalAlignment(),
            getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(),
            viewRect, iconRect, textRect, getIconTextGap());
        if (text != null) {
            // Only the clipped text comes from the layout: it is drawn at a fixed 2-pixel left
            // inset with its baseline at the font ascent, not at textRect's position.
            int x = viewRect.x + 2;
            int y = viewRect.y + fm.getAscent();
            g.setColor(getForeground());
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, clippedText, -1, x, y);
        }

        if (icon != null) {
            // The icon is pinned to the cell's right edge using the width the layout gave
            // iconRect.
            icon.paintIcon(this, g, viewRect.x + viewRect.width - iconRect.width, iconRect.y);
        }
        
        // A darker bottom line and a right line in the table's grid color separate header cells;
        // gridColor keeps the value from the last table rendered.
        g.setColor(getBackground().darker().darker());
        g.drawLine(0, viewRect.height - 1, viewRect.width, viewRect.height - 1);
        g.setColor(gridColor);
        g.drawLine(viewRect.width - 1, 0, viewRect.width - 1, viewRect.height);
    }
}
