/*
 * Serves ListItem rows to a Swing table, reading each cell by asking the row for the value of the
 * column found at that index in the ExtendedColumnModel. Sorting reorders the held list in place
 * with a ColumnComparator set to the chosen columns, then fires a full table-changed event so
 * views refresh.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class RecordTableModel extends AbstractTableModel {
	
	public RecordTableModel(ExtendedColumnModel columnModel) {
		columns = columnModel;
	}
	private List<ListItem> rows = new ArrayList<ListItem>();
	ExtendedColumnModel columns;
	private ColumnComparator comparator = new ColumnComparator();
	
	public int getColumnCount() {
		return columns.getColumnCount();
	}

	public int getRowCount() {
		return rows.size();
	}
	
	public Object getValueAt(int whichRow, int whichCell) {
		return (rows.get(whichRow)).getValue(columns.getColumnAt(whichCell));
	}

	public void setRows(List<ListItem> rows) {
		// The given list is kept by reference, so later sorts reorder the caller's list too.
		this.rows = rows;
		fireTableChanged(new TableModelEvent(this));
	}
	
	public List<ListItem> getRows() {
		return rows;
	}
	
	public ListItem getRow(int row) {
		return rows.get(row);
	}
	
	public MouseAdapter createHeaderMouseListener() {
		return new HeaderMouseListener(this);
	}
	
	public void resort() {
		sortByColumns(columns.getColumnList());
	}
	
	public void sortByColumns(List<TableColumn> columns) {
		this.comparator.setColumns(columns);
		Collections.sort(this.rows, this.comparator);
		fireTableChanged(new TableModelEvent(this));
	}
	
	

}
