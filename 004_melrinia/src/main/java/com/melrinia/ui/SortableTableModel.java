/*
 * Keeps String rows for a Swing table and sorts them by one column. setRows copies the new rows
 * into pendingRows, and resort rebuilds rows from them, sorts if a column is set and notifies
 * listeners; toggleSort re-sorts in place. Cell values come from getDisplayValue.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public abstract class SortableTableModel extends AbstractTableModel {
	private ArrayList<String> rows = new ArrayList();

	private List<String> pendingRows = new ArrayList();

	private String[] columnNames;

	private boolean sortDescending;

	private int sortColumn = 0;

	/**
	 * Reports the class of the first non-null value in the column, or Object if there is none,
	 * scanning the rows on each call.
	 */
	public Class<? extends Object> getColumnClass(int i) {
		for (int row = 0; row < getRowCount(); row++) {
			Object value = getValueAt(row, i);
			if (value != null) {
				return value.getClass();
			}
		}
		return Object.class;
	}

	public int getColumnCount() {
		return columnNames != null ? columnNames.length : 0;
	}

	public String getColumnName(int columnIndex) {
		return (columnNames != null && columnIndex > -1 && columnIndex < columnNames.length) ? columnNames[columnIndex] : null;
	}

	public void setColumnNames(String[] strings) {
		columnNames = strings;
	}

	public void setRows(Collection<String> newRows) {
		pendingRows.clear();
		pendingRows.addAll(newRows);
		resort();
	}

	public Object getRow(int rowIndex) {
		if (rowIndex >= 0 && rowIndex < getRowCount())
			return this.rows.get(rowIndex);
		return null;
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Only recorded; rows are reordered on the next setRows or toggleSort.
	 */
	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	/**
	 * No range check here, unlike getRow.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getDisplayValue(rows.get(rowIndex), columnIndex);
	}

	public int indexOfRow(Object o) {
		if (o == null) {
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) == null) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < rows.size(); i++) {
				Object candidate = rows.get(i);
				if (candidate == o || o.equals(candidate)) {
					return i;
				}
			}
		}
		return -1;
	}

	public void toggleSort(int columnIndex) {
		// The same column again flips the direction, and a new column starts with sortDescending
		// false: sorted ascending on 2, toggleSort(2) gives descending and toggleSort(3) gives
		// ascending.
		sortDescending = !sortDescending && sortColumn == columnIndex;
		sortColumn = columnIndex;

		if (sortColumn > -1) {
			sortRows(sortColumn, sortDescending);
			fireTableChanged(new TableModelEvent(this));
		}
	}

	/**
	 * By default every column gets the whole row; subclasses can override this to pick cell
	 * values.
	 */
	protected Object getDisplayValue(Object source, int columnIndex) {
		return source;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	private void resort() {
		rows.clear();
		for (Iterator iterator = pendingRows.iterator(); iterator.hasNext(); ) {
			rows.add((String) iterator.next());
		}

		if (getSortColumn() > -1)
			sortRows(getSortColumn(), sortDescending);

		fireTableDataChanged();
	}

	private void sortRows(int columnIndex, boolean descending) {
		// Out-of-range columns and empty tables leave rows as they are; an
		// IllegalArgumentException from the sort is printed, not rethrown, and the callers still
		// fire their change event.
		if (columnIndex < 0 || columnIndex >= getColumnCount() || getRowCount() == 0) return;

		try {
			Collections.sort(rows, createComparator(columnIndex, descending));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private ColumnComparator createComparator(int columnIndex, boolean descending) {
		return new ColumnComparator(this, columnIndex, descending);
	}
}
