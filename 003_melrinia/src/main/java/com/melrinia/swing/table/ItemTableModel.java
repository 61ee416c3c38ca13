package com.melrinia.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * JTable data model that keeps a collection of items. All the operations with the domain data are performed via
 * methods that accept indexes in terms of the swing table. Alignment and width can also be set at the column level.
 *
 * Supports columns being sorted by one or more fields in ascending or descending order. The sort keys are held by
 * the ItemCollator instance.
 *
 * This model notifies its listeners when a field shown in one of its columns changes in a contained item.
 */
public class ItemTableModel extends AbstractTableModel implements PropertyChangeListener
{
    public static final int SORT_DESCENDING = -1;
    public static final int SORT_NONE = 0;
    public static final int SORT_ASCENDING = 1;

    private String[] fieldNames, titles;

    private String[] columnNames;

    private int[] widths;

    private int[] alignments;

    private boolean sortingEnabled;

    private WeakHashMap itemsByKey = new WeakHashMap();

    private Map cellStates = new Hashtable();

    private ItemCollator sortKeys = new ItemCollator();

    private ArrayList items = new ArrayList();

    //This lock serializes data change operations performed from different threads.
    private Thread lockOwner;

    /**
     * Empty constructor used for subclasses that complete initialization on their own.
     */
    public ItemTableModel()
    {
        this.fieldNames = new String[0];
        this.titles = new String[0];
        this.widths = new int[0];
        this.alignments = new int[0];
        setColumnNames(new String[0]);
    }

    /**
     * Normal constructor, which initializes column names as strings from the arguments
     * @param fieldNames define attributes of the items which should be read.
     * @param columnNames define headers for each column.
     * @param titles are used as tool tips for each column.
     */
    public ItemTableModel(String[] fieldNames, String[] columnNames, String[] titles)
    {
        // Only field names and column names are checked against each other. Widths and alignments
        // start as zero for every column given here.
        if (fieldNames.length != columnNames.length)
        {
            throw new IllegalArgumentException("Incorrect column specification");
        }
        // defensive copying
        setColumnNames(columnNames.clone());
        this.fieldNames = fieldNames.clone();
        this.titles = titles.clone();
        this.widths = new int[fieldNames.length];
        this.alignments = new int[fieldNames.length];
    }

    /**
     * Add column
     */
    public void addColumn(String fieldName, String columnName, String title, int width, int alignment)
    {
        setColumnNames(appendString(getColumnNames(), columnName));
        this.fieldNames = appendString(this.fieldNames, fieldName);
        this.titles = appendString(this.titles, title);
        this.widths = appendInt(this.widths, width);
        this.alignments = appendInt(this.alignments, alignment);
        // Column names, fields, titles, widths and alignments are parallel arrays indexed by
        // column. Each is replaced by a copy one element longer, so a reference to an old array
        // keeps its old length.
        fireTableStructureChanged();
    }

    public com.melrinia.awtx.LabeledItem itemForKey(Object itemKey)
    {
        return (com.melrinia.awtx.LabeledItem) itemsByKey.get(itemKey);
    }

    private String[] appendString(String[] stringArray, String str)
    {
        String[] newArr = new String[stringArray.length + 1];
        System.arraycopy(stringArray, 0, newArr, 0, stringArray.length);
        newArr[stringArray.length] = str;
        return newArr;
    }

    private int[] appendInt(int[] intArray, int x)
    {
        int[] newArr = new int[intArray.length + 1];
        System.arraycopy(intArray, 0, newArr, 0, intArray.length);
        newArr[intArray.length] = x;
        return newArr;
    }

    /**
     * Return the column type. This is used to select an appropriate editor or renderer.
     * @param columnIndex
     * @return the same type for every column.
     */
    @Override
    public Class getColumnClass(int columnIndex)
    {
        return com.melrinia.awtx.ColoredItem.class;
    }

    /**
     * Reads the value of a column's field from an item.
     * @param item is one of the entries in the set.
     * @param columnIndex values from 0 to columnCount
     * @return the item's label for an empty field name, otherwise the raw attribute; null for a null item.
     */
    protected Object getItemValue(Object item, int columnIndex)
    {
        Object value = null;

        // Every item must be a LabeledItem, or this cast throws ClassCastException.
        com.melrinia.awtx.LabeledItem dataitem = (com.melrinia.awtx.LabeledItem) item;
        if (dataitem != null)
        {
            String fld = fieldNames[columnIndex];

            // An empty field name shows the item's label instead of an attribute, so a column can
            // display the row label.
            if (fld.length() == 0)
            {
                value = (Object) dataitem.getLabel();
            }
            else
            {
                value = dataitem.getRawAttribute(fld);
            }
        }

        return value;
    }

    /**
     * For the tool tip.
     * @param columnIndex
     * @return the text string that can be used as a tool tip.
     */
    public String getTitle(int columnIndex)
    {
        return titles[columnIndex];
    }

    /**
     * Find a title for specified field. For the tool tip.
     *
     * @param field The name of the field.
     * @return the text string for the title.
     */
    public String getTitle(String field)
    {
        int columnIndex = indexOfField(field);
        if (columnIndex == -1)
            return null;
        else
            return titles[columnIndex];
    }

    /**
     * Return the field name for that column, e.g., for sorting.
     * @param columnIndex
     * @return the name of the field which this columnName represents.
     */
    public String getFieldName(int columnIndex)
    {
        return fieldNames[columnIndex];
    }

    /**
     * Return the column index for the supplied field string.
     *
     * @param fieldName
     * @return column index for which the specified field is a name.
     */
    public int indexOfField(String fieldName)
    {
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (fieldNames[i].equals(fieldName))
                return i;
        }
        return -1;
    }

    /**
     * Sets a style code for the row of the given item (1 is used for bold rows).
     *
     * @param item the item of the row
     * @param sortIndex the style code.
     */
    public void setCellStyle(com.melrinia.awtx.LabeledItem item, int sortIndex)
    {
        SortState sortState = (SortState) cellStates.get(item);
        if (sortState == null)
            sortState = new SortState();
        // The state object is put back after the change, so a first call for an item creates its
        // entry.
        sortState.sortIndex = sortIndex;
        cellStates.put(item, sortState);
    }

    /**
     * Sets whether the row of the given item is editable.
     *
     * @param item the item of the row.
     * @param editable the editability flag.
     */
    public void setCellEditable(com.melrinia.awtx.LabeledItem item, boolean editable)
    {
        SortState sortState = (SortState) cellStates.get(item);
        if (sortState == null)
            sortState = new SortState();
        // The row's editability is stored in the ascending flag of the shared SortState, and the
        // style code in sortIndex.
        sortState.ascending = editable;
        cellStates.put(item, sortState);
    }

    /**
     * Sets whether a single cell is editable.
     * @param itemKey - key object that specifies the row.
     * @param fieldName - name of the attribute within the item.
     * @param editable the editability flag.
     */
    public void setCellEditable(String itemKey, String fieldName, boolean editable)
    {
        // The per-cell key is the item key followed by the field name with no separator. For
        // example, key "ab" with field "c" and key "a" with field "bc" both give "abc", so they
        // share one state.
        SortState sortState = (SortState) cellStates.get(itemKey + fieldName);
        if (sortState == null)
            sortState = new SortState();
        sortState.ascending = editable;
        cellStates.put(itemKey + fieldName, sortState);
    }

    public int getCellStyle(int rowId)
    {
        return getCellStyle(getItem(rowId));
    }

    /**
     * @param item specifies the row
     * @return the style code of the row, 0 if none was set
     */
    public int getCellStyle(com.melrinia.awtx.LabeledItem item)
    {
        SortState sortState = (SortState) cellStates.get(item);
        return sortState == null ? 0 : sortState.sortIndex;
    }

    public boolean isEditable(int row)
    {
        return isEditable(getItem(row));
    }

    /*
 * @param item specifies the row; null for a row out of range
 * @return whether the row is editable, true if nothing was set
 */
    public boolean isEditable(com.melrinia.awtx.LabeledItem item)
    {
        SortState sortState = (SortState) cellStates.get(item);
        // With no state stored, the row counts as editable. A null item cannot be looked up in the
        // Hashtable and throws NullPointerException.
        return sortState == null ? true : sortState.ascending;
    }

    /*
 * @return whether the cell is editable, true if nothing was set
 */
    public boolean isEditable(String itemKey, String fieldName)
    {
        SortState sortState = (SortState) cellStates.get(itemKey + fieldName);
        return sortState == null ? true : sortState.ascending;
    }

    public int getAlignment(int column)
    {
        return alignments[column];
    }

    public int getWidth(int column)
    {
        return widths[column];
    }

    /**
     * Access method, returns fieldNames field.
     * @return the fields used by the object.
     */
    public String[] getFieldNames()
    {
        return fieldNames;
    }

    public void toggleSort(int columnIndex)
    {
        if (sortingEnabled)
            setSort(columnIndex, nextSortOrder(columnIndex));
    }

    /**
     * Cycles the sort order of a column: none to ascending, ascending to descending, descending to none.
     * @param columnIndex index that specifies the column.
     * @return the next sort order.
     */
    public int nextSortOrder(int columnIndex)
    {
        // Direction -1 goes to 0, 0 goes to 1 and 1 goes to -1. For example, three clicks on an
        // unsorted column give ascending, then descending, then none.
        int direction = getSortDirection(columnIndex);
        int next = 0;
        switch (direction)
        {
            case -1:
                next = 0;
                break;
            case 0:
                next = 1;
                break;
            case 1:
                next = -1;
                break;
            default:
                break;
        }
        return next;
    }

    /**
     * Mark the index in the collator instance specifying this table column included into rule, created for the table, that it sorted by "order"
     * order is determined by the parameter which can take values: -1, 0, 1
     * @param columnIndex index that specifies the column.
     * @param order defines the sorting mode changed.
     */
    public void setSort(int columnIndex, int order)
    {
        if (sortingEnabled)
        {
            updateSortKeys(columnIndex, order);
            applySort();
            fireTableDataChanged();
        }
    }

    /**
     * Remove all indices from the collator instance.
     */
    public void clearSort()
    {
        if (sortingEnabled)
            sortKeys.setIndices(new String[0], new boolean[0]);
    }

    /**
     * Re-sorts the items with the current sort keys, if sorting is enabled and any keys are set.
     */
    protected void applySort()
    {
        if (sortingEnabled)
        {
            // nothing to sort by
            if (sortKeys.getIndices().length == 0)
                return;

            // The collator compares whole items. Items that compare as equal keep their relative
            // order, because Collections.sort is stable.
            Collections.sort(items, sortKeys);
        }
    }

    /**
     * Updates sort keys.
     *
     * @param columnIndex
     * @param sortOrder
     */
    public void updateSortKeys(int columnIndex, int sortOrder)
    {
        // save old keys
        String[] fnames = sortKeys.getIndices();
        boolean[] desc = sortKeys.getIndicesDescending();

        String field = getFieldName(columnIndex);

        // lookup this field in the old key array
        int k = -1;
        for (int i = 0; k == -1 && i < fnames.length; i++)
        {
            if (fnames[i].equals(field))
                k = i;
        }

        // determine the new length of the sort fields array
        int len = fnames.length, lenMinus1 = 0, newLen = 0;
        // The name is misleading: the flag is true when this column is being removed from the keys
        // (SORT_NONE), not when it is added.
        boolean newField = (sortOrder == SORT_NONE);
        lenMinus1 = Math.max(0, len - 1);

        // The new length depends on whether the field is already a key. If it is present, it stays
        // (len) or is removed (len-1). If it is absent, it is added (len+1) or nothing changes
        // (len). For example, keys [a,b] with field b set ascending give [b,a].
        if (k > -1)
            newLen = newField ? lenMinus1 : len;
        else
            newLen = newField ? len : len + 1;
        // create augmented keys and descending-flag arrays
        String[] newFieldNames = new String[newLen];
        boolean[] newDesc = new boolean[newLen];
        // add this field to the beginning of the key set
        if (newLen > 0)
        {
            boolean descending = (SORT_DESCENDING == sortOrder);
            // if new field not added, skip assignments to [0]
            if (!newField)
            {
                // A changed or new field always moves to index 0 and so becomes the primary key.
                // The other keys keep their relative order after it.
                newFieldNames[0] = k == -1 ? field : fnames[k];
                newDesc[0] = descending;
            }
            // add existing keys other than this one
            int put = (newField ? 0 : 1);
            // When the field is absent and SORT_NONE is requested, every old key is copied across
            // unchanged.
            for (int i = 0; i < fnames.length; i++)
            {
                if (i != k)
                {
                    newFieldNames[put] = fnames[i];
                    newDesc[put] = desc[i];
                    put++;
                }
            }
        }
        // set keys in the collator
        sortKeys.setIndices(newFieldNames, newDesc);
    }

    /**
     * @return column to be sorted by in the first place
     */
    public int getPrimarySortColumn()
    {
        if (sortingEnabled)
        {
            String[] indices = sortKeys.getIndices();
            if (indices.length > 0)
                return indexOfField(indices[0]);
        }
        return -1;
    }

    /**
     * Looks up the sorting direction to be associated with a particular column.
     *
     * @param columnIndex index of the column.
     * @return 0 if not sorted by this column, -1 if descending or 1 if ascending
     */
    public int getSortDirection(int columnIndex)
    {
        String fieldName = getFieldName(columnIndex);
        String[] indices = sortKeys.getIndices();
        boolean[] descs = sortKeys.getIndicesDescending();
        for (int i = 0; i < indices.length; i++)
        {
            if (fieldName.equals(indices[i]))
                return descs[i] ? SORT_DESCENDING : SORT_ASCENDING;
        }
        return SORT_NONE;
    }

    /**
     * Returns the position of the field among the sort keys.
     * @param fieldName
     * @return  0 for primary followed by 1,2,... for the most significant to the least significant (or -1)
     */
    public int getSortPriority(String fieldName)
    {
        if (sortingEnabled)
        {
            String[] keys = sortKeys.getIndices();
            if (keys.length > 0)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    if (keys[i].equals(fieldName))
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Whether sorting is enabled.
     */
    public boolean isSortingEnabled()
    {
        return sortingEnabled;
    }

    /**
     * Sets the flag, re-sorts and notifies listeners.
     */
    public void setSortingEnabled(boolean sortingEnabled)
    {
        this.sortingEnabled = sortingEnabled;
        applySort();
        fireTableDataChanged();
    }

    /**
     * Sets the flag without sorting or notifying listeners.
     */
    public void setSortingEnabledSilently(boolean sortingEnabled)
    {
        this.sortingEnabled = sortingEnabled;
    }

    /**
     * The model is also a property change listener that receives notification when the property values have been
     * updated. If the changed field is shown in a column, the table is refreshed.
     * @param event containing the field name as the new value.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if ("field".equals(event.getPropertyName()))
        {
            String key = (String) event.getNewValue();

            // Listeners are notified only when the changed field is shown in a column. The rows
            // are not re-sorted here, so a change to a sort field leaves the order stale until the
            // next applySort.
            if (indexOfField(key) != -1)
            {
                // TODO - limit this to updates of the sorting fields only
                fireTableDataChanged();
            }
        }
    }

    public String[] getSortKeys()
    {
        // The clone stops callers from changing the collator's array through the returned value.
        return sortKeys.getIndices().clone();
    }

    /**
     * @param row
     * @param column
     * @return editability of the cell, true if nothing was set
     */
    @Override
    public boolean isCellEditable(int row, int column)
    {
        com.melrinia.awtx.LabeledItem item = (com.melrinia.awtx.LabeledItem) items.get(row);
        // the key is the item key followed by the field name
        SortState sortState = (SortState) cellStates.get(item.getValue() + getFieldName(column));
        return (sortState == null ? true : sortState.ascending);
    }

    // ------------------------------------------------------------------------------------------------------------------
    // internal model implementation
    // ------------------------------------------------------------------------------------------------------------------
    @Override
    public final int getColumnCount()
    {
        return columnNames != null ? columnNames.length : 0;
    }

    @Override
    public final String getColumnName(int column)
    {
        return columnNames == null || column <= -1 || column >= columnNames.length ? null : columnNames[column];
    }

    public final void setColumnNames(String[] columnNames)
    {
        this.columnNames = columnNames;
    }

    public final String[] getColumnNames()
    {
        return columnNames;
    }

    /**
     * @param rowIndex
     * @return the item in the given row, or null if out of range.
     */
    public final com.melrinia.awtx.LabeledItem getItem(int rowIndex)
    {
        // A negative index or one past the end gives null rather than an exception.
        if (rowIndex >= 0 && getRowCount() != 0 && rowIndex < getRowCount())
            return (com.melrinia.awtx.LabeledItem) items.get(rowIndex);
        else
            return null;
    }

    @Override
    public final int getRowCount()
    {
        return items.size();
    }

    /**
     *
     * @return copy of the list of items in the model.
     */
    public final java.util.Collection getItems()
    {
        // This is a shallow copy: the list is new, but the items are the same objects.
        return (Collection) items.clone();
    }

    /**
     * return rows from the table.
     * @param rows indexes of the rows in the table.
     * @return Collection containing the items of these rows.
     */
    public final java.util.Collection getItems(int[] rows)
    {
        java.util.ArrayList result = new ArrayList(rows.length);
        for (int i = 0; i < rows.length; i++)
            result.add(items.get(rows[i]));
        return result;
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        return getItemValue(items.get(rowIndex), columnIndex);
    }

    public void clear()
    {
        // clearing is done on the event dispatch thread
        if (!SwingUtilities.isEventDispatchThread())
        {
            try
            {
                // RefreshTask is expected to call clearItems on the event dispatch thread. The
                // caller blocks until it finishes, and any failure surfaces as a RuntimeException.
                SwingUtilities.invokeAndWait(new RefreshTask(this));
            }
            catch (Exception e)
            {
                throw new RuntimeException("Interrupted attempt to clear");
            }
        }
        else
        {
            clearItems();
        }
    }

    final void clearItems()
    {
        acquireLock();
        try
        {
            // Listeners are detached before the list is emptied, so cleared items no longer fire
            // refreshes into this model.
            detachItems(items);
            items.clear();
            this.cellStates.clear();
            this.itemsByKey.clear();
            // Sorting an empty list does nothing. Listeners are still told that the data changed.
            applySort();
            fireTableDataChanged();
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Adds new rows in the end of the table.
     * @param item
     */
    public final void addItem(com.melrinia.awtx.LabeledItem item)
    {
        addItem(item, items.size());
    }

    /**
     * Inserts a row at the given position, then re-sorts.
     * @param item new row added.
     * @param index position at which the new row is to be added.
     */
    public final void addItem(com.melrinia.awtx.LabeledItem item, int index)
    {
        insertRow(item, index);
        applySort();
        fireTableDataChanged();
    }

    /**
     * Add new rows to the end of the table, stopping at the first null.
     * @param newItems
     */
    public final void addItems(Object[] newItems)
    {
        Object row;
        // The loop stops at the first null entry. Later elements are ignored and no exception is
        // thrown.
        for (int i = 0; i < newItems.length && (row = newItems[i]) != null; i++)
        {
            if (!(row instanceof com.melrinia.awtx.LabeledItem))
            {
                throw new IllegalArgumentException("Row " + i + " must be an instance of XItem");
            }
            insertRow((com.melrinia.awtx.LabeledItem) row, items.size());
        }
        applySort();
        fireTableDataChanged();
    }

    private void insertRow(com.melrinia.awtx.LabeledItem item, int index)
    {
        item.addPropertyChangeListener(this);
        items.add(index, item);
        // The key map holds weak keys. A second item with an equal key replaces the first in the
        // map, although both stay in the list.
        itemsByKey.put(item.getValue(), item);

        // each item may request a bold font for cells
        if ("bold".equals(item.getAttribute("fontStyle")))
        {
            // Style code 1 marks a bold row when the item's fontStyle attribute is "bold".
            this.setCellStyle(item, 1);
        }
    }

    public final int indexOfItem(Object item)
    {
        return items.indexOf(item);
    }

    public final Collection removeRows(int[] rows)
    {
        Collection removedItems = getItems(rows);
        removeItems(removedItems);
        return removedItems;
    }

    public final boolean removeItems(Collection _itemSet)
    {
        boolean deleted = false;
        Object item;
        int index;
        for (Iterator iter = _itemSet.iterator(); iter.hasNext();)
        {
            item = iter.next();
            // Each removal shifts the later rows, so each item is looked up again by indexOf
            // instead of using precomputed indexes. Only the first equal occurrence is removed.
            index = items.indexOf(item);
            if (index != -1)
            {
                removeRow(index);
                deleted = true;
            }
            //Otherwise, it was not actually contained.
        }
        applySort();
        fireTableDataChanged();
        return deleted;
    }

    public final Object removeItemAt(int index)
    {
        com.melrinia.awtx.LabeledItem item = removeRow(index);
        applySort();
        fireTableDataChanged();
        return item;
    }

    /**
     * Returns true if the specified item was contained in the model before the removal.
     * @param item which has to be removed
     * @return result of the deletion.
     */
    public final boolean removeItem(Object item)
    {
        int index = items.indexOf(item);
        boolean removed = index !=(-1);
        if (removed)
        {
            removeItemAt(index);
        }
        return removed;
    }

    private com.melrinia.awtx.LabeledItem removeRow(int index)
    {
        com.melrinia.awtx.LabeledItem removed = (com.melrinia.awtx.LabeledItem) items.remove(index);
        removed.removePropertyChangeListener(this);
        itemsByKey.remove(removed.getValue());
        // Both the row-level state and every per-cell entry, keyed by item key plus attribute
        // name, are removed so no stale state is left for a later item with the same key.
        cellStates.remove(removed);
        String[] keys = removed.getAttributeNames();
        for (int i = 0; i < keys.length; i++)
            cellStates.remove(removed.getValue() + keys[i]);
        return removed;
    }

    private void detachItems(Collection itemSet)
    {
        com.melrinia.awtx.LabeledItem item;
        for (Iterator iter = itemSet.iterator(); iter.hasNext();)
        {
            item = (com.melrinia.awtx.LabeledItem) iter.next();
            item.removePropertyChangeListener(this);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Locking support
    // ------------------------------------------------------------------------------------------------------------------

    /**
     * Aquire lock: waits while another thread owns it, then makes the current thread the owner.
     */
    public synchronized void acquireLock()
    {
        try
        {
            // The lock is reentrant in the sense that the owner may acquire it again. There is no
            // count, however, so the owner's first release frees it.
            if (this.lockOwner != null && this.lockOwner != Thread.currentThread())
            {
                this.wait();
                // After waking, the lock is retried by recursion, because another waiter may have
                // taken it first.
                acquireLock();
            }
            else
            {
                this.lockOwner = Thread.currentThread();
            }
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException("Interrupted attempt to aquire lock");
        }
    }

    /**
     * Release lock
     */
    public synchronized void releaseLock()
    {
        // Releasing from a thread that does not own the lock throws, including a second release
        // after the lock has been freed.
        if (this.lockOwner == Thread.currentThread())
        {
            this.lockOwner = null;
            this.notifyAll();
        }
        else
        {
            throw new RuntimeException("Incorrect lock state");
        }
    }

    /**
     * Sets the value of the column's field on the item of the row.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex)
    {
        // TODO - use CellEditor
        ((com.melrinia.awtx.LabeledItem) items.get(rowIndex)).setAttribute(fieldNames[colIndex], value);
    }

    public ItemCollator getSortCollator()
    {
        return sortKeys;
    }
}
