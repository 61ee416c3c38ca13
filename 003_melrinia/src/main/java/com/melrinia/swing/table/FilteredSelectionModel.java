package com.melrinia.swing.table;

import javax.swing.DefaultListSelectionModel;

// ---------------------------------------------------------------------------- 
/** Selection model that treats rows whose value is among the table's
 * unique values as not selected.
 */
class FilteredSelectionModel extends DefaultListSelectionModel {

	final DocumentTable table;

	// -------------------------------------------------------------------------
	/** Constructor
	 */
	FilteredSelectionModel(DocumentTable table) {
		super();
		this.table = table;
	}

	// -------------------------------------------------------------------------
	/** Returns true if the specified index is selected and its item value
	 * is not among the table's unique values.
	 */
	@Override
	public boolean isSelectedIndex(int index) {

		// Rows whose value is in uniqueValues always report unselected even when the underlying
		// model holds them, so they never paint or act as selected.
		return super.isSelectedIndex(index) &&
				!table.uniqueValues
						.contains(((ItemTableModel) table.getModel()).getItem(
								index).getValue());
	}

}
