package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

/**
 * Runnable that scrolls the table so the first-column cell of row rowIndex, spacing included,
 * comes into view.
 */
public class ScrollToRowTask
implements Runnable
{
  final int rowIndex;

  final BufferedTable table;

  public ScrollToRowTask (BufferedTable table, int row)
  {
    this.table = table;
    this.rowIndex = row;
  }

  public void run ()
  {
    this.table.scrollRectToVisible (this.table.getCellRect (this.rowIndex, 0, true));
  }
}
