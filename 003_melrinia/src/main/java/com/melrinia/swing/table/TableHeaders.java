/*
 * Static helpers that turn off column selection on a DocumentTable and add a mouse listener to its
 * header. One adds a sorting listener and the other a header-click listener.
 */
package com.melrinia.swing.table;

public final class TableHeaders {
  private TableHeaders() {
  }

  // Install listener to handle sorting by columns
  public static void installSortHeader(final DocumentTable table) {
    // The model must be an ItemTableModel, or this cast throws ClassCastException.
    ItemTableModel tiTableModel = (ItemTableModel) table.getModel();

    table.setColumnSelectionAllowed(false);
    SortHeaderClickListener headerClick = new SortHeaderClickListener(
        tiTableModel, table);
    table.getTableHeader().addMouseListener(headerClick);

  }

  // Installs listener for header clicks
  public static void installSelectionHeader(final DocumentTable table) {
    // The same cast applies here.
    ItemTableModel tiTableModel = (ItemTableModel) table.getModel();
    table.setColumnSelectionAllowed(false);
    HeaderClickListener headerClick = new HeaderClickListener(table,
        tiTableModel);
    table.getTableHeader().addMouseListener(headerClick);
  }
 }
