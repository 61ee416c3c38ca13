/*
 * Keeps a saved snapshot of a table's column layout. Every column move or margin (width) change
 * rebuilds the column identifiers and widths in current view order. It stores them, together with
 * the model's sort collator, in the shared TablesViewState under the table's component name.
 */
package com.melrinia.swing.table;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ColumnWidthListener implements TableColumnModelListener
{
	final DocumentTable owner;
	JTable table;

	public ColumnWidthListener(DocumentTable owner, JTable table)
	{
		this.owner = owner;
		this.table = table;
	}

	@Override
	public void columnAdded(TableColumnModelEvent evt)
	{
	}

	@Override
	public void columnRemoved(TableColumnModelEvent evt)
	{
	}

	@Override
	public void columnMoved(TableColumnModelEvent evt)
	{
		this.saveColumnState();
	}

	@Override
	public void columnMarginChanged(ChangeEvent evt)
	{
		this.saveColumnState();
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent evt)
	{
	}

	/**
	 * The arrays are rebuilt from scratch on each event, so the stored entry always holds the full
	 * current order. Column identifiers must be Strings and the model an ItemTableModel, or the
	 * casts below throw ClassCastException.
	 */
	private void saveColumnState()
	{
			final int count = table.getColumnCount();
			int[] columnWidthArray = new int[count];
			String[] columnIdsArray = new String[count];
			for (int i = 0; i < count; i++)
			{
					TableColumnModel tableColumnModel = table.getColumnModel();
					TableColumn column = tableColumnModel.getColumn(i);
					columnIdsArray[i] = (String)column.getIdentifier();
					columnWidthArray[i] = column.getWidth();
			}
			// putTableView ignores a null name, so the layout of a table without a component name
			// is never stored.
			TablesViewState.getTablesViewState().putTableView(table.getName(), columnIdsArray, columnWidthArray,((ItemTableModel)table.getModel()).getSortCollator());
	}
}
