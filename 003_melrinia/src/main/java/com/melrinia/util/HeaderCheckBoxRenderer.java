/*
 * Check box that acts as a table header renderer and also listens for mouse clicks on the header,
 * so a single click on its column toggles the box and fires the ActionListener given at
 * construction. Rendering records the column and registers the listener with the header; a press
 * must be seen before a click counts.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

class HeaderCheckBoxRenderer extends JCheckBox implements MouseListener, TableCellRenderer {

    /**
     * Always this object, so the same instance is both the listener added to the header and the
     * component returned.
     */
    protected HeaderCheckBoxRenderer renderer;
    protected int column;
    /**
     * Set by mousePressed and cleared by the next click, so a click only acts after this listener
     * has seen the matching press.
     */
    protected boolean pressed = false;
    final BaseTablePanel owner;

    public HeaderCheckBoxRenderer(BaseTablePanel basetablepanel, ActionListener actionlistener) {
        super();
        owner = basetablepanel;
        renderer = this;
        renderer.addActionListener(actionlistener);
    }

    public Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (jtable != null) {
            JTableHeader jtableheader = jtable.getTableHeader();
            if (jtableheader != null) {
                // Runs on every render, so any earlier registration is removed first and the
                // header holds this listener only once.
                jtableheader.removeMouseListener(renderer);
                jtableheader.addMouseListener(renderer);
            }
        }
        // Holds the view column of the most recent render call, which handleHeaderClick compares
        // against.
        setColumn(column);
        return renderer;
    }

    protected void setColumn(int i) {
        column = i;
    }

    public int getColumn() {
        return column;
    }

    protected void handleHeaderClick(MouseEvent mouseevent) {
        if (pressed) {
            pressed = false;
            JTable jtable = ((JTableHeader) mouseevent.getSource()).getTable();
            TableColumnModel tablecolumnmodel = jtable.getColumnModel();
            int viewColumn = tablecolumnmodel.getColumnIndexAtX(mouseevent.getX());
            int modelColumn = jtable.convertColumnIndexToModel(viewColumn);
            // The click counts only if it lies in the column this renderer last drew, is a single
            // click and maps to a model column; doClick then toggles the box and fires its action
            // listeners.
            if (viewColumn == column && mouseevent.getClickCount() == 1 && modelColumn != -1) {
                doClick();
            }
        }
    }

    public void mouseClicked(MouseEvent mouseevent) {
        handleHeaderClick(mouseevent);
        ((JTableHeader) mouseevent.getSource()).repaint();
    }

    public void mousePressed(MouseEvent mouseevent) {
        pressed = true;
    }

    public void mouseReleased(MouseEvent mouseevent) {
    }

    public void mouseEntered(MouseEvent mouseevent) {
    }

    public void mouseExited(MouseEvent mouseevent) {
    }
}
