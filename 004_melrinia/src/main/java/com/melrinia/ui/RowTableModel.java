/*
 * Backs a Swing table with a list of TableCell rows. Columns are described by six parallel arrays
 * (property name, column name, header title, icon, width, alignment), and the column methods
 * rebuild them together. A cell shows the row's text when its property name is empty, and the
 * named property otherwise. Sorting keeps ordered property keys with descending flags in a
 * MultiColumnComparator. While sorting is enabled, row changes and direction changes re-sort and
 * fire events. Registered rows are listened to and indexed by value in a weak map. Row removal and
 * reload run under a thread-owner lock.
 */
package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class RowTableModel extends AbstractTableModel implements PropertyChangeListener {
    /**
     * getSortState returns these same three values, and getSortDirection and applySortOrder
     * compare against the literals -1, 0 and 1.
     */
    public static final int SORT_DESCENDING = -1;
    public static final int SORT_NONE = 0;
    public static final int SORT_ASCENDING = 1;
    /**
     * Index i of this array and of the other five column arrays describes column i; an empty name
     * means the column shows the row's text.
     */
    private String[] propertyNames;
    private String[] headerTitles;
    private String[] columnNames;
    private Icon[] columnIcons;
    private int[] columnWidths;
    private int[] columnAlignments;
    /**
     * Property names whose columns may be edited; an entry in editRules can still refuse the edit
     * row by row.
     */
    private HashSet editableFields = new HashSet();
    /**
     * Maps a property to a NameValuePair of another field and a required value, checked in
     * validateEdit.
     */
    private HashMap editRules = new HashMap();
    private HashSet markedFields = new HashSet();
    /**
     * Formats keyed by property name; because Hashtable rejects null values, setFormat removes the
     * entry instead of storing null.
     */
    private Hashtable formats = new Hashtable();
    /**
     * When false, sortRows, setSortDirection, clearSort, getSortIndex and getFirstSortedIndex do
     * nothing or return -1, but applySortOrder and getSortState still work.
     */
    private volatile boolean sortEnabled;

    /**
     * -1 means no row is selected.
     */
    private int selectedRow = -1;
    private String sortColumn = null;

    /**
     * Maps each registered row's getValue() result to the row itself; with weak keys an entry can
     * disappear once that value is no longer reachable elsewhere, and two rows with equal values
     * share one entry, the later one winning.
     */
    WeakHashMap rowIndex = new WeakHashMap();
    /**
     * Holds the sort keys in priority order; the first key is the primary one reported by
     * getFirstSortedIndex.
     */
    private MultiColumnComparator sortState = new MultiColumnComparator();

    /**
     * Rows in display order; the table's row indexes are positions in this list.
     */
    List<TableCell> rows = new ArrayList<>();

    /**
     * Every column reports this one class, so a JTable picks the same default renderer and editor
     * for all columns.
     */
    private static final Class cellClass = ColoredValue.class;
    /**
     * Thread that holds the model lock, or null when the lock is free.
     */
    private Thread lockOwner;

    public RowTableModel() {
        this.propertyNames = new String[0];
        this.headerTitles = new String[0];
        this.columnIcons = new Icon[0];
        this.columnWidths = new int[0];
        this.columnAlignments = new int[0];
        this.setColumnNames(new String[0]);
    }

    /**
     * Only the property and column name arrays are checked for equal length; all four arrays are
     * cloned so later changes by the caller do not reach the model, and widths and alignments
     * start at zero.
     */
    public RowTableModel(String[] propertyNames, String[] columnNames, String[] headerTitles, Icon[] columnIcons) {
        if (propertyNames.length != columnNames.length) {
            throw new IllegalArgumentException("Incorrect column specification");
        }
        this.setColumnNames(columnNames.clone());
        this.propertyNames = propertyNames.clone();
        this.headerTitles = headerTitles.clone();
        this.columnIcons = columnIcons.clone();
        this.columnWidths = new int[columnNames.length];
        this.columnAlignments = new int[columnNames.length];
    }

    /**
     * index -1 appends the column, otherwise it is inserted before the column at index. Every
     * parallel array is rebuilt the same way so they stay aligned. The structure event then makes
     * the table rebuild its columns.
     */
    public void addColumn(String propertyName, String columnName, String headerTitle, Icon columnIcon, int columnWidth, int columnAlignment, int index, boolean sort) {
        this.setColumnNames(this.insertName(this.getColumnNames(), columnName, index));
        this.propertyNames = this.insertName(this.propertyNames, propertyName, index);
        this.headerTitles = this.insertName(this.headerTitles, headerTitle, index);
        this.columnIcons = this.insertIcon(this.columnIcons, columnIcon, index);
        this.columnWidths = this.insertInt(this.columnWidths, columnWidth, index);
        this.columnAlignments = this.insertInt(this.columnAlignments, columnAlignment, index);
        if (sort) {
            this.sortColumn = propertyName;
        }
        this.fireTableStructureChanged();
    }

    public void addColumnDefault(String propertyName, String columnName, String headerTitle, Icon columnIcon, int columnWidth, int columnAlignment) {
        this.addColumn(propertyName, columnName, headerTitle, columnIcon, columnWidth, columnAlignment, -1, false);
    }

    public void addColumnAt(String propertyName, String columnName, String headerTitle, Icon columnIcon, int columnWidth, int columnAlignment, int index) {
        this.addColumn(propertyName, columnName, headerTitle, columnIcon, columnWidth, columnAlignment, index, false);
    }

    /**
     * propertyName must name an existing column; the same position is removed from all six arrays
     * before the structure event.
     */
    public void removeColumn(String propertyName) {
        int columnIndex = this.indexOfProperty(propertyName);
        this.setColumnNames(this.removeName(this.getColumnNames(), columnIndex));
        this.propertyNames = this.removeName(this.propertyNames, columnIndex);
        this.headerTitles = this.removeName(this.headerTitles, columnIndex);
        this.columnIcons = this.removeIcon(this.columnIcons, columnIndex);
        this.columnWidths = this.removeInt(this.columnWidths, columnIndex);
        this.columnAlignments = this.removeInt(this.columnAlignments, columnIndex);
        this.fireTableStructureChanged();
    }

    /**
     * Looks a row up by the value object it was registered with, not by position; returns null for
     * values never registered or already dropped from the weak map.
     */
    public TableCell findRow(Object row) {
        return (TableCell) this.rowIndex.get(row);
    }

    /**
     * Returns a new array one longer; index must lie in 0..length or be -1 for append, e.g.
     * inserting "x" at 1 into ["a","b"] gives ["a","x","b"].
     */
    private String[] insertName(String[] names, String name, int index) {
        String[] result = new String[names.length + 1];
        if (index == -1) {
            System.arraycopy(names, 0, result, 0, names.length);
            result[names.length] = name;
        } else {
            System.arraycopy(names, 0, result, 0, index);
            result[index] = name;
            System.arraycopy(names, index, result, index + 1, names.length - index);
        }
        return result;
    }

    /**
     * Returns a new array one shorter, e.g. removing index 1 from ["a","x","b"] gives ["a","b"];
     * the copies are skipped when the result is empty.
     */
    private String[] removeName(String[] names, int index) {
        String[] result = new String[names.length - 1];
        if (result.length > 0) {
            System.arraycopy(names, 0, result, 0, index);
            System.arraycopy(names, index + 1, result, index, names.length - index - 1);
        }
        return result;
    }

    /**
     * Same insertion rule as insertName, applied to icons.
     */
    private Icon[] insertIcon(Icon[] icons, Icon icon, int index) {
        Icon[] result = new Icon[icons.length + 1];
        if (index == -1) {
            System.arraycopy(icons, 0, result, 0, icons.length);
            result[icons.length] = icon;
        } else {
            System.arraycopy(icons, 0, result, 0, index);
            result[index] = icon;
            System.arraycopy(icons, index, result, index + 1, icons.length - index);
        }
        return result;
    }

    private Icon[] removeIcon(Icon[] icons, int index) {
        Icon[] result = new Icon[icons.length - 1];
        if (result.length > 0) {
            System.arraycopy(icons, 0, result, 0, index);
            System.arraycopy(icons, index + 1, result, index, icons.length - index - 1);
        }
        return result;
    }

    /**
     * Same insertion rule as insertName, applied to widths and alignments.
     */
    private int[] insertInt(int[] values, int value, int index) {
        int[] result = new int[values.length + 1];
        if (index == -1) {
            System.arraycopy(values, 0, result, 0, values.length);
            result[values.length] = value;
        } else {
            System.arraycopy(values, 0, result, 0, index);
            result[index] = value;
            System.arraycopy(values, index, result, index + 1, values.length - index);
        }
        return result;
    }

    private int[] removeInt(int[] values, int index) {
        int[] result = new int[values.length - 1];
        if (result.length > 0) {
            System.arraycopy(values, 0, result, 0, index);
            System.arraycopy(values, index + 1, result, index, values.length - index - 1);
        }
        return result;
    }

    public final Class getColumnClass(int column) {
        return cellClass;
    }

    /**
     * row must be a TableCell; reads use getRawProperty, while setValueAt compares against
     * getProperty.
     */
    protected Object getCellValue(Object row, int column) {
        TableCell cell = (TableCell) row;
        if (cell != null) {
            Object value = null;
            String propertyName = this.propertyNames[column];
            if (propertyName.length() == 0) {
                value = cell.getText();
            } else {
                value = cell.getRawProperty(propertyName);
            }
            return value;
        }
        return null;
    }

    public String getHeaderTitle(int column) {
        return this.headerTitles[column];
    }

    /**
     * Returns null when no column has this property.
     */
    public String getHeaderTitleFor(String propertyName) {
        int columnIndex = this.indexOfProperty(propertyName);
        if (columnIndex == -1) {
            return null;
        }
        return this.headerTitles[columnIndex];
    }

    public String getPropertyName(int column) {
        return this.propertyNames[column];
    }

    /**
     * Linear search returning the first matching column or -1; every stored name must be non-null
     * because equals is called on it.
     */
    public int indexOfProperty(String propertyName) {
        for (int i = 0; i < this.propertyNames.length; ++i) {
            if (!this.propertyNames[i].equals(propertyName)) continue;
            return i;
        }
        return -1;
    }

    public void setRowState(TableCell cell, int state) {
        cell.setKind(state);
    }

    public void setRowFlag(TableCell cell, boolean flagged) {
        cell.setSelected(flagged);
    }

    /**
     * getRow gives null for an out-of-range index, so a bad index ends in a NullPointerException
     * in getRowStateOf.
     */
    public int getRowState(int rowIndex) {
        return this.getRowStateOf(this.getRow(rowIndex));
    }

    public int getRowStateOf(TableCell cell) {
        return cell.getKind();
    }

    public boolean isRowFlagged(int rowIndex) {
        return this.isRowFlaggedOf(this.getRow(rowIndex));
    }

    public boolean isRowFlaggedOf(TableCell cell) {
        return cell.isSelected();
    }

    public int getColumnWidth(int column) {
        return this.columnWidths[column];
    }

    public int getColumnAlignment(int column) {
        return this.columnAlignments[column];
    }

    /**
     * Returns the internal array itself, so writing into it changes the model's columns.
     */
    public String[] getPropertyNames() {
        return this.propertyNames;
    }

    /**
     * Advances the column one step through the cycle of getSortDirection, e.g. an unsorted column
     * becomes ascending.
     */
    public void updateRowSort(int column) {
        if (this.sortEnabled) {
            this.setSortDirection(column, this.getSortDirection(column));
        }
    }

    /**
     * Maps the current state to the next one: none (0) gives ascending (1), ascending gives
     * descending (-1), descending gives none.
     */
    public int getSortDirection(int column) {
        int state = this.getSortState(column);
        int direction = 0;
        switch (state) {
            case -1: {
                direction = 0;
                break;
            }
            case 0: {
                direction = 1;
                break;
            }
            case 1: {
                direction = -1;
            }
        }
        return direction;
    }

    /**
     * When sorting is disabled this does nothing at all, not even update the keys.
     */
    public void setSortDirection(int column, int direction) {
        if (this.sortEnabled) {
            this.applySortOrder(column, direction);
            this.sortRows();
            this.fireTableDataChanged();
        }
    }

    /**
     * Only empties the key list; rows keep their current order and no event is fired.
     */
    public void clearSort() {
        if (this.sortEnabled) {
            this.sortState.setIndices(new String[0], new boolean[0]);
        }
    }

    /**
     * With no keys the order is left alone; Collections.sort is stable, so rows that compare equal
     * keep their relative order.
     */
    protected void sortRows() {
        if (this.sortEnabled) {
            if (this.sortState.getIndices().length == 0) {
                return;
            }
            Collections.sort(this.rows, this.sortState);
        }
    }

    /**
     * A non-zero direction moves the column's property to the front of the keys, with descending
     * set when direction is -1; 0 removes it. Other keys keep their relative order. For example,
     * keys [b asc, a desc] with column a and direction 1 become [a asc, b asc], and with direction
     * 0 become [b asc]. Rows are not re-sorted here.
     */
    public void applySortOrder(int column, int direction) {
        String[] indices = this.sortState.getIndices();
        boolean[] descending = this.sortState.getIndicesDescending();
        String propertyName = this.getPropertyName(column);
        int index = -1;
        for (int k = 0; index == -1 && k < indices.length; ++k) {
            if (!indices[k].equals(propertyName)) continue;
            index = k;
        }
        int length = indices.length;
        // asc is 1 when direction is 0, which is the case that drops the property from the keys.
        int asc = direction == 0 ? 1 : 0;
        // Present and dropped gives length - 1, present and kept gives length, absent and dropped
        // gives length unchanged, absent and added gives length + 1.
        int newLength = index > -1 ? (asc != 0 ? Math.max(0, length - 1) : length) : (asc != 0 ? length : length + 1);
        String[] newIndices = new String[newLength];
        boolean[] newDescending = new boolean[newLength];
        if (newLength > 0) {
            boolean desc = -1 == direction;
            int pos = 0;
            if (asc == 0) {
                newIndices[0] = index == -1 ? propertyName : indices[index];
                newDescending[0] = desc;
                ++pos;
            }
            for (int k = 0; k < indices.length; ++k) {
                if (k == index) continue;
                newIndices[pos] = indices[k];
                newDescending[pos] = descending[k];
                ++pos;
            }
        }
        this.sortState.setIndices(newIndices, newDescending);
    }

    /**
     * Returns -1 when sorting is off, there are no keys, or the primary key names no current
     * column.
     */
    public int getFirstSortedIndex() {
        if (this.sortEnabled) {
            String[] indices = this.sortState.getIndices();
            if (indices.length > 0) {
                return this.indexOfProperty(indices[0]);
            }
        }
        return -1;
    }

    /**
     * Reads the key list even when sorting is disabled.
     */
    public int getSortState(int column) {
        String propertyName = this.getPropertyName(column);
        String[] indices = this.sortState.getIndices();
        for (int k = 0; k < indices.length; ++k) {
            if (!propertyName.equals(indices[k])) continue;
            return this.sortState.getIndicesDescending()[k] ? -1 : 1;
        }
        return 0;
    }

    /**
     * Returns the key's priority position, 0 for the primary key.
     */
    public int getSortIndex(String propertyName) {
        if (this.sortEnabled) {
            String[] indices = this.sortState.getIndices();
            if (indices.length > 0) {
                for (int k = 0; k < indices.length; ++k) {
                    if (!indices[k].equals(propertyName)) continue;
                    return k;
                }
            }
        }
        return -1;
    }

    public boolean isSortEnabled() {
        return this.sortEnabled;
    }

    /**
     * The table is told its data changed whether sorting was turned on or off, though rows are
     * only re-sorted when it is on.
     */
    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
        this.sortRows();
        this.fireTableDataChanged();
    }

    public int getSelectedRow() {
        return this.selectedRow;
    }

    /**
     * Only the old and new rows are refreshed so both repaint; a negative value clears the
     * selection, and setting the same row fires nothing.
     */
    public void setSelectedRow(int row) {
        int previousSelection = this.selectedRow;
        if (previousSelection != row) {
            this.selectedRow = row;
            if (previousSelection >= 0) {
                this.fireTableRowsUpdated(previousSelection, previousSelection);
            }
            if (row >= 0) {
                this.fireTableRowsUpdated(row, row);
            }
        }
    }

    public String getSortColumn() {
        return this.sortColumn;
    }

    /**
     * Rows are registered as event sources in registerRow; the whole table refreshes only when a
     * "field" event names one of the column properties.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("field".equals(evt.getPropertyName()) && this.indexOfProperty((String) evt.getNewValue()) != -1) {
            this.fireTableDataChanged();
        }
    }

    /**
     * Returns a copy so callers cannot change the comparator's key array.
     */
    public String[] getSortNames() {
        return this.sortState.getIndices().clone();
    }

    /**
     * Example: after putEditRule("price","status","open") and setEditable("price",true), price
     * cells are editable only on rows whose status is "open".
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        String propertyName = this.getPropertyName(columnIndex);
        return this.editableFields.contains(propertyName) && this.validateEdit(rowIndex, propertyName);
    }

    public boolean isMarkedColumn(int columnIndex) {
        return this.markedFields.contains(this.getPropertyName(columnIndex));
    }

    public final int getColumnCount() {
        if (this.columnNames != null) {
            return this.columnNames.length;
        }
        return 0;
    }

    /**
     * Returns null for an out-of-range column instead of throwing.
     */
    public final String getColumnName(int column) {
        if (this.columnNames != null && column > -1 && column < this.columnNames.length) {
            return this.columnNames[column];
        }
        return null;
    }

    /**
     * Stores the array directly and fires nothing; callers must keep the other five column arrays
     * the same length.
     */
    public final void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public final String[] getColumnNames() {
        return this.columnNames;
    }

    public final Icon[] getColumnIcons() {
        return this.columnIcons;
    }

    /**
     * An out-of-range column is ignored.
     */
    public final void setColumnWidth(int column, int width) {
        if (column > -1 && column < this.columnWidths.length) {
            this.columnWidths[column] = width;
        }
    }

    public final TableCell getRow(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < this.getRowCount()) {
            return this.rows.get(rowIndex);
        }
        return null;
    }

    public final int getRowCount() {
        return this.rows.size();
    }

    public final Collection<TableCell> getRowsCopy() {
        return new ArrayList<>(this.rows);
    }

    /**
     * hint sizes the array handed to List.toArray: if it is at least the row count that array is
     * filled, otherwise a new array of the right size is returned.
     */
    public final TableCell[] toRowArray(int hint) {
        return this.rows.toArray(new TableCell[hint]);
    }

    /**
     * Every index must be valid, or ArrayList.get throws; the result follows the order of
     * rowIndexes and repeats duplicates.
     */
    public final Collection<TableCell> getRows(int[] rowIndexes) {
        ArrayList<TableCell> list = new ArrayList<>(rowIndexes.length);
        for (int k = 0; k < rowIndexes.length; ++k) {
            list.add(this.rows.get(rowIndexes[k]));
        }
        return list;
    }

    /**
     * Unlike getRow, a bad index throws here; off the event dispatch thread the read is handed to
     * CellValueReader instead of reading the row directly.
     */
    public final Object getValueAt(int rowIndex, int columnIndex) {
        if (SwingUtilities.isEventDispatchThread()) {
            return this.getCellValue(this.rows.get(rowIndex), columnIndex);
        }
        return new CellValueReader(this, rowIndex, columnIndex).read();
    }

    /**
     * Null values are ignored and an event fires only when the value differs; a text column casts
     * the value to String, and the rows are not re-sorted after an edit.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        boolean changed = false;
        TableCell cell = this.rows.get(rowIndex);
        if (cell != null) {
            String propertyName = this.propertyNames[columnIndex];
            if (propertyName.length() == 0) {
                if (aValue != null && !aValue.equals(cell.getText())) {
                    cell.setText((String) aValue);
                    changed = true;
                }
            } else if (aValue != null && !aValue.equals(cell.getProperty(propertyName))) {
                cell.setProperty(propertyName, aValue);
                changed = true;
            }
        }
        if (changed) {
            this.fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * The lock is held while ClearTableTask is created and executed, and is released even if
     * execute throws.
     */
    public void reloadRows() {
        this.acquireLock();
        try {
            new ClearTableTask(this).execute();
        }
        finally {
            this.releaseLock();
        }
    }

    /**
     * A full data event is fired because re-sorting may move any row, not just the new one.
     */
    public final void addRow(TableCell row) {
        this.registerRow(row);
        this.sortRows();
        this.fireTableDataChanged();
    }

    /**
     * Every element must be a TableCell; sorting and the event happen once, after all rows are
     * registered.
     */
    public final void addRows(Collection rows) {
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            this.registerRow((TableCell) iter.next());
        }
        this.sortRows();
        this.fireTableDataChanged();
    }

    /**
     * Listens to the row, appends it and indexes it by value; a row whose fontStyle property is
     * "bold" gets row state 1. Duplicates are not checked.
     */
    private void registerRow(TableCell row) {
        row.addPropertyChangeListener(this);
        this.rows.add(row);
        this.rowIndex.put(row.getValue(), row);
        if ("bold".equals(row.getProperty("fontStyle"))) {
            this.setRowState(row, 1);
        }
    }

    public final int indexOfRow(Object row) {
        return this.rows.indexOf(row);
    }

    /**
     * Rows are collected by index before any removal, so earlier removals do not shift which rows
     * the later indexes pick.
     */
    public final Collection removeRowsAt(int[] rowIndexes) {
        Collection removedRows = this.getRows(rowIndexes);
        this.removeRows(removedRows);
        return removedRows;
    }

    /**
     * Rows not in the model are skipped; the return value is true if any row was removed, yet
     * sorting and the data event happen even when none was.
     */
    public final boolean removeRows(Collection rows) {
        boolean removed = false;
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            TableCell row = (TableCell) iter.next();
            int rowIndex = this.rows.indexOf(row);
            if (rowIndex == -1) continue;
            this.unregisterRow(rowIndex);
            removed = true;
        }
        this.sortRows();
        this.fireTableDataChanged();
        return removed;
    }

    /**
     * The index must be valid, since ArrayList.remove throws otherwise; only that row position is
     * reported as deleted.
     */
    public final Object removeRow(int row) {
        TableCell removedRow = this.unregisterRow(row);
        this.sortRows();
        this.fireTableRowsDeleted(row, row);
        return removedRow;
    }

    /**
     * Matches by equals and returns false when the row is not present.
     */
    public final boolean removeRowItem(Object row) {
        int rowIndex = this.rows.indexOf(row);
        boolean removed = rowIndex != -1;
        if (removed) {
            this.removeRow(rowIndex);
        }
        return removed;
    }

    /**
     * Under the lock the row leaves the list, stops being listened to and is dropped from the
     * value map.
     */
    private TableCell unregisterRow(int row) {
        this.acquireLock();
        try {
            TableCell removedRow = this.rows.remove(row);
            removedRow.removePropertyChangeListener(this);
            this.rowIndex.remove(removedRow.getValue());
            return removedRow;
        }
        finally {
            this.releaseLock();
        }
    }

    /**
     * Only stops listening to these rows; they stay in the row list and the value map.
     */
    void detachRows(Collection rows) {
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            ((TableCell) iter.next()).removePropertyChangeListener(this);
        }
    }

    /**
     * If another thread owns the lock, the caller waits on the monitor and retries. The owning
     * thread gets it again at once. No hold count is kept, so one releaseLock frees the lock
     * however many times the owner acquired it.
     */
    public synchronized void acquireLock() {
        try {
            if (this.lockOwner != null && this.lockOwner != Thread.currentThread()) {
                this.wait();
                this.acquireLock();
            } else {
                this.lockOwner = Thread.currentThread();
            }
        }
        catch (InterruptedException e) {
            // Interruption while waiting surfaces as an unchecked RuntimeException.
            throw new RuntimeException("Interrupted attempt to aquire lock");
        }
    }

    /**
     * Only the owning thread may release; notifyAll wakes every waiter, and each one re-checks
     * ownership through its retry in acquireLock.
     */
    public synchronized void releaseLock() {
        if (this.lockOwner == Thread.currentThread()) {
            this.lockOwner = null;
            this.notifyAll();
        } else {
            throw new RuntimeException("Incorrect lock state");
        }
    }

    public void setFormat(String propertyName, Format format) {
        if (format == null) {
            this.formats.remove(propertyName);
        } else {
            this.formats.put(propertyName, format);
        }
    }

    public void setEditable(String propertyName, boolean editable) {
        if (editable) {
            this.editableFields.add(propertyName);
        } else {
            this.editableFields.remove(propertyName);
        }
    }

    public void setMarked(String propertyName, boolean marked) {
        if (marked) {
            this.markedFields.add(propertyName);
        } else {
            this.markedFields.remove(propertyName);
        }
    }

    /**
     * Returns null when no format was set for the column's property.
     */
    public Format getFormat(int column) {
        Object format = this.formats.get(this.getPropertyName(column));
        return format != null ? (Format) format : null;
    }

    public boolean hasMarkedColumns() {
        return !this.markedFields.isEmpty();
    }

    /**
     * One rule per locked field; a new call replaces the earlier rule for that field.
     */
    public void putEditRule(String fieldToLock, String fieldToValidate, String matchValue) {
        this.editRules.put(fieldToLock, new NameValuePair(fieldToValidate, matchValue));
    }

    /**
     * With no rule the edit is allowed; otherwise matchValue must be non-null, since equals is
     * called on it.
     */
    private boolean validateEdit(int row, String property) {
        NameValuePair rule = (NameValuePair) this.editRules.get(property);
        if (rule == null) {
            return true;
        }
        Object fieldValue = this.getRow(row).getProperty(rule.getName());
        return rule.getValue().equals(fieldValue);
    }
}
