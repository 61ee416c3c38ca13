/*
 * Orders account operations by their date fields through DocField.compareNullable. The raw
 * compare() casts both arguments, so any other element type throws ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class DateComparator implements Comparator {
  public int compareDates( AccountOperation first,
                           AccountOperation second)
  {
    return DocField.compareNullable( first.date , second.date );
  }

  public int compare(Object first, Object second)
  {
    return compareDates( (AccountOperation) first,
                         (AccountOperation) second );
  }
}
