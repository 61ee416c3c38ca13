/*
 * Paints a viewport that holds a JTable so that the area below the last row carries on the table's
 * vertical grid lines in the grid colour. It also marks both edges of a column being dragged in
 * the header. Default viewport painting runs first, and nothing extra is drawn when the view is
 * not a JTable.
 */
package com.melrinia.support;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.plaf.basic.BasicViewportUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class DraggedColumnViewportUI extends BasicViewportUI {
    @Override
    protected void installDefaults(JComponent c) {
        // Using the table background makes the empty space below the rows match the rows
        // themselves.
        LookAndFeel.installColorsAndFont(c, "Table.background", "Viewport.foreground", "Viewport.font");
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);

	    if (!(c instanceof JViewport)) {
            return;
        }

        final JViewport jv = (JViewport) c;
        if (!(jv.getView() instanceof JTable)) {
            return;
        }
        final JTable table = (JTable) jv.getView();

        // Lines run from the table's bottom edge down to the viewport's bottom, so only the space
        // under the rows is painted.
        final int top = table.getHeight();
        final int bottom = jv.getHeight ();

        final Rectangle clip = jv.getViewRect();

        final TableColumnModel cm = table.getColumnModel();
        g.setColor(table.getGridColor());

        final JTableHeader th = table.getTableHeader();
        final TableColumn dragged = th.getDraggedColumn();
        g.setColor(table.getGridColor());
        final int dist = th.getDraggedDistance ();

        int start = -1;
        int prevR = 0;
        int i = 0;
        while (i < cm.getColumnCount() && start > clip.x) {
            prevR = cm.getColumn(i).getWidth();
            start += prevR;
            i++;
        }
        // When no columns are skipped, start becomes -1 - clip.x; with clip.x = 30 and a first
        // column 50 wide, its boundary is drawn at x = 19, the table's x 49 shifted left by the
        // scroll.
        start = start - clip.x - prevR;

        while (i < cm.getColumnCount()) {
            final TableColumn aColumn = cm.getColumn(i);
            final int width = aColumn.getWidth();
            start += width;
            if (aColumn == dragged){
                //treat the dragged column differently
                g.drawLine(start + dist - width, top, start + dist - width, bottom);
                // The dragged column's edges are shifted by the drag distance, so the lines follow
                // the column as it moves.
                g.drawLine(start + dist, top, start + dist, bottom);
            } else if (!(((i + 1) < cm.getColumnCount() && cm.getColumn(i + 1) == dragged) && dist <= 0))
                g.drawLine(start, top, start, bottom);

            i++;
        }
    }
}
