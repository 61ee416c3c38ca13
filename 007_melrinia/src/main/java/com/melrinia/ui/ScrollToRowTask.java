package com.melrinia.ui;

/**
 * Scrolls the table so the given row's first cell is visible.
 */
class ScrollToRowTask
implements Runnable
{
  final int rowIndex;

  final ItemTable table;

  ScrollToRowTask (ItemTable table, int row)
  {
    this.table = table;
    this.rowIndex = row;
  }

  public void run ()
  {
    // Swing component; running this task belongs on the event dispatch thread.
    this.table.scrollRectToVisible (this.table.getCellRect (this.rowIndex, 0, true));
  }
}
