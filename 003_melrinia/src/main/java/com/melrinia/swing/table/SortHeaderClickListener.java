package com.melrinia.swing.table;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.InterpreterException;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.table.TableColumnModel;

/**
 * Sorts the table by the clicked header column. With Ctrl or Meta held, the column is added to the
 * existing sort keys. An optional interpreter function runs first.
 */
public final class SortHeaderClickListener extends MouseAdapter {
  /**
   * Reference to the table model.
   */
  private final ItemTableModel model;

  /**
   * Reference to the table.
   */
  private final DocumentTable table;

  /**
   * Name of the optional event handler name, called on column click.
   */
  private String handlerName = null;

  /**
   * Reference to the optional event handler module, called on column click.
   */
  private AttributeStore2 handler = null;

  /**
   * Collection of names of columns will not get sorted event on left-click.
   * All items in collection are specified names of corresponding columns.
   */
  private Vector ignoredColumns;

  /**
   * Construct listener object for header click.
   *
   * @param model
   *            table model for specified table.
   * @param table
   *            table this listener sticks to.
   */
  public SortHeaderClickListener(final ItemTableModel model,
      final DocumentTable table) {
    this.model = model;
    this.table = table;
  }

  public SortHeaderClickListener(final ItemTableModel model,
      final DocumentTable table, final String handlerName) {
    this(model, table);
    // The handler name must have the form "module.function". Without a dot, no handler is set, and
    // a null name throws NullPointerException.
    int pos = handlerName.indexOf(".");
    if (pos != -1) {
      handler = LispInterpreter.getInstance().getModule(
          handlerName.substring(0, pos++));
      this.handlerName = handlerName.substring(pos);
    }
  }

  @Override
  public void mouseClicked(final MouseEvent event) {
    // The handler runs before the ignore checks, so it fires even for ignored columns and clicks
    // outside any column.
    if (handlerName != null) {
      try {
        // Interpreter errors are printed and the sort still proceeds.
        LispInterpreter.getInstance().callFunction(handlerName,
            new Vector(), handler);
      } catch (InterpreterException e) {
        e.printStackTrace();
      }
    }

    // All the decisions will be based on whether column header
    // ignores mouse clicks or not.
    TableColumnModel columnModel = table.getColumnModel();
    int viewColumn = columnModel.getColumnIndexAtX(event.getX());
    int modelColumn = table.convertColumnIndexToModel(viewColumn);

    // The point is not over any column
    if (modelColumn == -1) {
      return;
    }

    String fieldName = table.getRecordModel().getFieldName(modelColumn);
    if (ignoredColumns != null && ignoredColumns.contains(fieldName)) {
      return;
    }

    if (event.getButton() == MouseEvent.BUTTON1) {
      if (modelColumn != -1) {

        int selRow = table.getSelectedRow();
        // The selected item is captured before sorting, so the same item can be reselected at its
        // new index afterwards.
        LabeledItem selectedItem = model.getItem(selRow);

        // The next sort order is computed before the sort is cleared, so it reflects the column's
        // current state.
        int sortOrder = model.nextSortOrder(modelColumn);

        // A plain click replaces all sort keys with this column alone.
        if (!event.isControlDown() && !event.isMetaDown()) {
          model.clearSort();
          model.setSort(modelColumn, sortOrder);
        } else {
          model.setSort(modelColumn, sortOrder);
        }

        if (selectedItem != null) {
          int index = model.indexOfItem(selectedItem);
          table.getSelectionModel().setSelectionInterval(index, index);
        }

        table.getTableHeader().repaint();
      }
    }
  }

  /**
   * Add column name for column click ignoring.
   *
   * @param columnName
   *            specified table's column name.
   */
  public void addIgnoredColumn(final String columnName) {
    if (ignoredColumns == null) {
      ignoredColumns = new Vector();
    }
    ignoredColumns.add(columnName);
  }

  /**
   * Remove specified column name from collection of ignored columns.
   *
   * @param columnName
   *            specified table's column name.
   */
  public void removeIgnoredColumn(final String columnName) {
    if (ignoredColumns != null) {
      ignoredColumns.remove(columnName);
    }
  }

  /**
   * Clear collection of ignored columns.
   */
  public void clearIgnoredColumns() {
    if (ignoredColumns != null) {
      ignoredColumns.clear();
    }
    // The collection is dropped entirely. addIgnoredColumn recreates it when needed.
    ignoredColumns = null;
  }
}
