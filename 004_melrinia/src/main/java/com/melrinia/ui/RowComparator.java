/*
 * Comparator for table rows that compares attribute values column by column, from the last column
 * in the list toward the first. Each column's identifier serves as the attribute name, and its
 * sort order sets the direction. setColumns must be called before comparing.
 */
package com.melrinia.ui;

import java.awt.Image;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableColumn;

public class RowComparator implements Comparator{
  private List<TableColumn> columns;
  
  public int compareRows(final AbstractAttributes row1, 
                         final AbstractAttributes row2) {
    return compareColumn(row1, row2, columns.size()-1);
  }
  
  private int compareColumn(final Object row1, final Object row2, final int columnNumber) {
    // Reached only with an empty column list, which makes all rows equal.
    if (columnNumber == -1) {
      return 0;
    }
    // Each column must be a ConfigurableTableColumn with a String identifier.
    final ConfigurableTableColumn column = (ConfigurableTableColumn) columns.get(columnNumber);
    final String columnName = (String) column.getIdentifier();

    Object value1 = ((AbstractAttributes) row1).getAttribute(columnName);
    Object value2 = ((AbstractAttributes) row2).getAttribute(columnName);

    int result = 0;
    // Order is null first, then non-image values, then images. Two images tie, and a value that is
    // not Comparable ties with any non-image value.
    if (value1 == null) {
      result = value2 == null ? 0 : -1;
    } else if (value1 instanceof Image) {
      result = value2 instanceof Image ? 0 : 1;
    } else if (value2 instanceof Image) {
      result = -1;
    } else if (value1 instanceof Comparable) {
      if (value2 == null) {
        result = 1;
      } else if (value2 instanceof Comparable) {
        result = ((Comparable) value1).compareTo(value2);
      }
    }
    
    // A tie moves on to the preceding column, and only the deciding column's sort order flips the
    // sign; a tie at column 0 stays 0.
    if (result == 0 && columnNumber > 0) {
      result = compareColumn(row1, row2, columnNumber-1);
    } else {
      boolean ascending = column.getSortOrder() == ConfigurableTableColumn.SORT_ASC;
      if (!ascending) {
        result = -result;
      }
    }

    return result;
  }

  public void setColumns(List<TableColumn> columns) {
    this.columns = columns;
  }
  
  @Override
  public int compare(Object row1, Object row2) {
    return this.compareRows((AbstractAttributes)row1, (AbstractAttributes)row2);
  }
}
