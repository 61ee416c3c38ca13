/*
 * Viewport UI that takes the table's background colour and, when the view is a JTable, extends its
 * vertical grid lines below the last row. Lines run from the table height down to the viewport
 * height at each column boundary, offset by the horizontal scroll. A column being dragged in the
 * header has both its edges drawn shifted by the drag distance.
 */
package com.melrinia.util;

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

public class TableViewportUI extends BasicViewportUI {

    @Override
    protected void installDefaults(JComponent c) {
        // Background is taken from Table.background, and foreground and font from the Viewport
        // keys.
        LookAndFeel.installColorsAndFont(c, "Table.background",
                "Viewport.foreground", "Viewport.font");
    }

    @Override
    public void paint(Graphics g, JComponent c) {

        super.paint(g, c);

        if(!(c instanceof JViewport)) return;

        JViewport vp = (JViewport) c;

        if(!(vp.getView() instanceof JTable)) return;

        JTable tab = (JTable) vp.getView();

        // top and bottom bound the area beneath the table rows where the painted lines run.
        int top = tab.getHeight();
        int bottom = vp.getHeight();
        Rectangle rec = vp.getViewRect();

        int xpos = -1;
        int initWidth = 0;

        TableColumnModel colModel = tab.getColumnModel();

        g.setColor(tab.getGridColor());

        JTableHeader th = tab.getTableHeader();
        TableColumn draggedCol = th.getDraggedColumn();

        g.setColor(tab.getGridColor());

        int draggedDistance = th.getDraggedDistance();

        int i = 0;

        while(i < colModel.getColumnCount() && xpos > rec.x) {

            initWidth = colModel.getColumn(i).getWidth();
            i++;
            xpos += initWidth;

        }

        // With rec.x = 0 the loop above does not run, so xpos becomes -1. For widths 75 and 100,
        // lines then fall at 74 and 174; scrolling to rec.x = 30 moves them 30 pixels left.
        xpos = xpos - rec.x - initWidth;

        for(;i < colModel.getColumnCount() ; i++) {

            TableColumn col = colModel.getColumn(i);

            int width = col.getWidth();
            xpos += width;

            if( col == draggedCol) {
                // Both edges of the dragged column move with the drag so the grid follows the
                // header.
                g.drawLine(xpos + draggedDistance - width, top, xpos + draggedDistance - width, bottom);
                g.drawLine(xpos + draggedDistance, top, xpos + draggedDistance, bottom);
            }

            else if( !((i + 1 < colModel.getColumnCount() && colModel.getColumn(i + 1)==draggedCol)) || draggedDistance > 0) {
                g.drawLine(xpos, top, xpos, bottom);
            }

        }

    };
}
