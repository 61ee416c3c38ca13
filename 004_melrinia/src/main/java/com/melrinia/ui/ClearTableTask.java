/*
 * Empties the owner's table model by detaching its rows, clearing the row list and index,
 * re-sorting, then firing a data-changed event.
 */
package com.melrinia.ui;

class ClearTableTask extends AbstractTask {

    final RowTableModel owner;

    ClearTableTask(RowTableModel owner) {
	this.owner = owner;
    }

    @Override
    public Object execute() {
	owner.detachRows(owner.rows);

	owner.rows.clear();
	owner.rowIndex.clear();

	owner.sortRows();
	owner.fireTableDataChanged();
	return null;
    }

}
