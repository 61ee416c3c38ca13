/*
 * Orders row keys by the value each has in one column, looked up through the table model. The
 * descending flag reverses every outcome, including where nulls fall.
 */
package com.melrinia.ui;

import java.util.Comparator;

class ColumnComparator implements Comparator
{
    private boolean descending;
    private int columnIndex;
    final SortableTableModel accessor;

    public ColumnComparator(SortableTableModel accessor, int columnIndex, boolean descending)
    {
        this.accessor = accessor;
        this.columnIndex = columnIndex;
        this.descending = descending;
    }

    public int compareValues(String rowKey1, String rowKey2)
    {
        Object v1 = accessor.getDisplayValue(rowKey1, columnIndex);
        Object v2 = accessor.getDisplayValue(rowKey2, columnIndex);
        int result;
        // Ascending, a null sorts before any non-null value; descending, it sorts after; two nulls
        // tie. Two non-null values must be Comparable with each other, or the cast or compareTo
        // throws.
        if (v1 != null && v2 != null)
        {
            result = ((Comparable)v1).compareTo(v2);
            if (descending) result = -result;
        } else if (v1 == null && v2 != null)
            result = descending ? 1 : -1;
        else if (v1 != null)
            result = descending ? -1 : 1;
        else
            result = 0;
        return result;
    }

    public int compare(Object o1, Object o2)
    {
        return compareValues((String)o1, (String)o2);
    }
}
