/*
 * On each selection change, clears the new-row mark of the selected operation and recomputes the
 * totals from the account and the row list.
 */
package com.melrinia.ui;

import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Обрабатывает выделение строки в таблице
 */
class RowSelectionListener implements ListSelectionListener {
  final OperationsFrame table;

  RowSelectionListener(OperationsFrame table) {
    this.table = table;
  }

  // -- ListSelectionListener

  /**
   * Снимает признак новизны с выделяемой строки,
   * обновляет итоги
   */
  public void valueChanged(ListSelectionEvent e) {
    int row = table.operationsTable.getSelectedRow();
    // A value of -1 means nothing is selected, for example after the selection is cleared, and
    // then nothing changes.
    if (row == -1)
      return;

    FormRecord item = (FormRecord) table.operationsModel.getRow(row);
    item.clearNew();

    List list = table.operationsModel.getRows();
    // The totals get the total row count and the count that countVisible returns for the same
    // list.
    table.totalsModel.setInfo(table.account.getOb(), list.size(), table.countVisible(list));
  }
}
