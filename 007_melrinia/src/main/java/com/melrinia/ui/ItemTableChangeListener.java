/*
 * Repaints a table's header whenever a model change touches a marked column.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ItemTableChangeListener implements TableModelListener {
	final BufferedTable table;

	public ItemTableChangeListener(BufferedTable table) {

		this.table = table;
	}

	public void tableChanged(TableModelEvent e) {
		int idx = e.getColumn();
		// A whole-row change (ALL_COLUMNS) repaints if any column is marked, while a single-column
		// change repaints only if that column is marked.
		if (idx == TableModelEvent.ALL_COLUMNS &&
				table.getItemModel().hasMarkedColumns()
				|| (idx != TableModelEvent.ALL_COLUMNS &&
				table.getItemModel().isMarkedColumn(idx))) {
			table.getTableHeader().repaint();
		}

	}

}
