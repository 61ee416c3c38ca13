/*
 * Shows a table's popup menu on the platform's popup trigger, first selecting the row under the
 * pointer. Both press and release are checked because platforms differ on which of them is the
 * trigger.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class TablePopupListener extends MouseAdapter {
	private JPopupMenu popupMenu;

	private JTable table;

	final BufferedTable outer;

	public TablePopupListener(BufferedTable outer, JPopupMenu popup) {
		super();
		this.outer = outer;
		popupMenu = popup;
		// The popup must already be attached to its table, since the invoker is cast to BufferedTable.
		table = (BufferedTable) popupMenu.getInvoker();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			Point point = e.getPoint();
			int rowIndex = table.rowAtPoint(point);
			// A click outside every row clears the selection. A click on an already selected row
			// keeps a multi-row selection, and any other row becomes the only selection.
			if (rowIndex == -1) {
				table.clearSelection();
			} else {
				if (!table.getSelectionModel().isSelectedIndex(rowIndex)) {
					table.getSelectionModel().setSelectionInterval(rowIndex,
							rowIndex);
				}
			}
			// The menu opens at the event's coordinates, relative to the component that received
			// the event.
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			Point point = e.getPoint();
			int rowIndex = table.rowAtPoint(point);
			if (rowIndex == -1) {
				table.clearSelection();
			} else {
				if (!table.getSelectionModel().isSelectedIndex(rowIndex)) {
					table.getSelectionModel().setSelectionInterval(rowIndex,
							rowIndex);
				}
			}
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

}
