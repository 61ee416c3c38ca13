/*
 * Handles a double-click on the import table. The clicked section or report node is found again in
 * the error-section model by position, and that entry is marked selected. The model is then
 * refreshed, and the second tab is shown if it is enabled. Finally the matching error row is
 * selected and scrolled into view.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickHandler extends MouseAdapter {

	final ImportDialog owner;

	DoubleClickHandler(ImportDialog owner) {
		this.owner = owner;
	}

	public void mouseClicked(MouseEvent e) {
		if ( e.getClickCount() == 2 ) {
			int rix = owner.importTable.rowAtPoint(e.getPoint() );
			int cix = owner.importTable.columnAtPoint(e.getPoint() );
			Object rawvalue = ((GroupedTableModel)owner.importTable.getModel() ).getValueAt(rix, cix);
			if (rawvalue instanceof DocumentSection) {
				DocumentSection section = (DocumentSection)rawvalue;
				// The error model's own instance is marked, not the object taken from the import
				// table.
				section = owner.errorSections.findRowById(section.getPosition());
				if (section != null) {
					section.setSelected(true);
					// The row index is taken before the change is fired, and the row is only
					// selected when that index is non-negative.
					int ix = owner.errorSections.indexOfRow(section, new ItemComparator(this));
					owner.errorSections.fireTableDataChanged();
					// If tab 1 is disabled, the marks are still set but the view does not switch.
					if (owner.tabbedPane.isEnabledAt(1)) {
						owner.tabbedPane.setSelectedIndex(1);
						if (ix >= 0) {
							owner.errorTable.setRowSelectionInterval(ix, ix);
							owner.errorTable.scrollRectToVisible(owner.errorTable.getCellRect(ix, 0, false));
						}
					}
				}
			} else if (rawvalue instanceof ReportNode) {
				ReportNode node = (ReportNode)rawvalue;
				ReportNode subnode = owner.errorSections.findSubRowById(node.getPosition());
				if (subnode != null) {
					// Пометим его и его родителя
					subnode.setSelected(true);
					// The parent is marked as well, so its section row is flagged together with
					// the node.
					subnode.getParent().setSelected(true);
					// Обновим таблицу
					int ix = owner.errorSections.indexOfRow(subnode, new IdComparator(this));
					owner.errorSections.fireTableDataChanged();
					if (owner.tabbedPane.isEnabledAt(1)) {
						owner.tabbedPane.setSelectedIndex(1);
						if (ix >= 0) {
							owner.errorTable.setRowSelectionInterval(ix, ix);
							owner.errorTable.scrollRectToVisible(owner.errorTable.getCellRect(ix, 0, false));
						}
					}
				}
			}
		}
	}

}
