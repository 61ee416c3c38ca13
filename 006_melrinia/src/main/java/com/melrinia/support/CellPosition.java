/*
 * Immutable value holding a cell's index, row and column; two positions are equal only when all
 * three fields match, and hashCode mixes the same three fields so equal positions hash alike.
 */
package com.melrinia.support;

public class CellPosition {

  final int index;
  private final int row;
  private final int column;

  public CellPosition(int index, int row, int column) {
    this.index = index;
    this.row = row;
    this.column = column;
  }

  public int getIndex() {
    return index;
  }

  public int getRow() {
    return row;
  }

  public int getColumn() {
    return column;
  }

  /**
   * Compares identity with the shared CellMarkers.NONE object, so a distinct position that merely
   * has the same fields still counts as real.
   */
  public boolean isRealCell() {
    return (this != CellMarkers.NONE);
  }

  @Override
  public String toString() {
    // Formats as "row,column:index", e.g. row 2, column 5, index 17 gives "2,5:17".
    return String.valueOf(row) + "," + column + ":" + index; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;

    CellPosition that = (CellPosition) o;

    if (index != that.index)
      return false;

    if (row != that.row)
      return false;
    if (column != that.column)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    result = index;
    result = 31 * result + row;
    result = 31 * result + column;
    return result;
  }

}
