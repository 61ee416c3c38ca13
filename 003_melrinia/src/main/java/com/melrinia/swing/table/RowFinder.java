/*
 * Finds the first row in the table's record model whose item attributes match every entry of a
 * pattern table keyed by attribute name. findRow searches from the row after the selection to the
 * end and then wraps to the start, so repeated calls step through the matches. Patterns wrapped in
 * ColoredItem are unwrapped first. Each pattern is then compared by its type: strings by
 * substring, dates by calendar day, SortableValue by compareWith, and anything else by equality.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.util.SortableValue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;

public class RowFinder {

  /*
   * The source of row data.
   */
  private DocumentTable table;

  public RowFinder(final DocumentTable table) {
    this.table = table;
  }

  /**
   * With 10 rows and row 3 selected, rows 4 to 9 are searched, then rows 0 to 3; the result is -1
   * when neither pass matches.
   */
  public int findRow(final Hashtable patterns, final boolean ignoreCase) {
    int startRow;
    int rowsCount;
    int selected;

    ItemTableModel tm;
    tm = table.getRecordModel();
    selected = table.getSelectedRowIndex();
    startRow = selected + 1;
    rowsCount = tm.getRowCount();

    int found = findRowInRange(patterns, startRow, rowsCount, ignoreCase);
    if (found == -1) {
      startRow = 0;
      // The second pass includes the selected row, so a row that is the only match is found again.
      rowsCount = selected + 1;
      found = findRowInRange(patterns, startRow, rowsCount, ignoreCase);
    }

    return found;
  }

  /**
   * rowsCount is an exclusive end index, not a number of rows. An empty pattern table matches the
   * first row in range.
   */
  public int findRowInRange(final Hashtable patterns, int startRow,
      final int rowsCount, final boolean ignoreCase) {
    /*
     * Indicates whether row matches specified criterias.
     */
    boolean match;

    ItemTableModel tm;
    tm = table.getRecordModel();

    // An out-of-range start falls back to 0; for example, with the last row selected, findRow's
    // first pass covers every row.
    if (startRow < 0 || startRow >= tm.getRowCount()) {
      startRow = 0;
    }

    int found = -1;
    LabeledItem item = null;

    for (int row = startRow; row < rowsCount; row++) {
      item = tm.getItem(row);
      // match starts true and is ANDed once per pattern, so a row matches only if all patterns
      // match.
      match = true;

      for (java.util.Enumeration enm = patterns.keys(); enm.hasMoreElements();) {
        String key = (String) enm.nextElement();

        Object pattern = patterns.get(key);

        if (pattern instanceof ColoredItem) {
          ColoredItem coloredItem = (ColoredItem) pattern;
          pattern = coloredItem.getValue();
        }

        Object value = item.getAttribute(key);

        if (pattern instanceof String) {
          // Substring match
          match &= matchesText(pattern, value, ignoreCase);
        } else if (pattern instanceof java.util.Date) {
          match &= datesEqual(pattern, value);
        } else if (pattern instanceof SortableValue) {
          match &= compareComparable(pattern, value);
        } else {
          match &= valuesEqual(pattern, value);
        }

      }
      // The search stops at the first matching row.
      if (match) {
        found = row;
        break;
      }
    }

    return found;
  }

  /**
   * Both values must be strings, otherwise the result is false. With ignoreCase, both are
   * upper-cased, so "abc" is found in "XABCY". An empty pattern matches any string.
   */
  private boolean matchesText(final Object pattern, final Object value,
      final boolean ignoreCase) {
    boolean result = false;
    if (value instanceof String && pattern instanceof String) {
      String s = (String) value;
      String sPattern = (String) pattern;
      if (ignoreCase) {
        s = s.toUpperCase();
        sPattern = sPattern.toUpperCase();
      }

      result = s.indexOf(sPattern) != -1;
    }

    return result;
  }

  /**
   * A String value never matches, and two nulls match. A non-null value that is not a Date makes
   * the cast throw ClassCastException. Dates that are not exactly equal are compared by year,
   * month and day in the default Calendar, so 10:00 and 18:00 on the same day match.
   */
  private boolean datesEqual(final Object pattern, final Object value) {
    if (value instanceof String) {
      return false;
    }
    if (pattern == null && value == null) {
      return true;
    }

    if (pattern == null || value == null) {
      return false;
    }

    // Dates are compared taking time into account
    if (pattern.equals(value)) {
      return true;
    }

    // Compare year,month,day
    java.util.Calendar calPatern;
    calPatern = java.util.Calendar.getInstance();
    calPatern.setTime((Date) pattern);
    int fpYear = calPatern.get(java.util.Calendar.YEAR);
    int fpMonth = calPatern.get(java.util.Calendar.MONTH);
    int fpDay = calPatern.get(java.util.Calendar.DAY_OF_MONTH);

    java.util.Calendar calDate;
    calDate = java.util.Calendar.getInstance();
    calDate.setTime((Date) value);
    int yearF = calDate.get(java.util.Calendar.YEAR);
    int monthF = calDate.get(java.util.Calendar.MONTH);
    int dayF = calDate.get(java.util.Calendar.DAY_OF_MONTH);

    boolean isEqualDate = yearF == fpYear && monthF == fpMonth && dayF == fpDay;

    return isEqualDate;
  }

  /**
   * A String value never matches. BigDecimals are compared with compareTo, so 1.0 and 1.00 match
   * where equals would not.
   */
  private boolean valuesEqual(final Object pattern, final Object value) {

    if(value instanceof String) {
      return false;
    }
    
    if (pattern instanceof BigDecimal && value instanceof BigDecimal) {
      BigDecimal bPattern = (BigDecimal) pattern;
      BigDecimal bValue = (BigDecimal) value;
      return bPattern.compareTo(bValue) == 0;
    } else {

      return pattern.equals(value);
    }
  }

  /**
   * The value must be a SortableValue or the cast throws; the values are equal when compareWith
   * returns 0.
   */
  private boolean compareComparable(final Object pattern, final Object value) {
    SortableValue sPattern = (SortableValue) pattern;
    SortableValue sValue = (SortableValue) value;

    return sPattern.compareWith(sValue) == 0;
  }
}
