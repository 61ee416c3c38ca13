package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * Header click sorting: a plain click sorts by one column, Ctrl+click adds or removes columns from
 * a multi-column sort.
 */
class HeaderClickListener extends MouseAdapter {
   final LettersTableModel model;

   HeaderClickListener(LettersTableModel model) {
      super();
      this.model = model;
   }

   @Override
   public void mouseClicked(MouseEvent event) {
      // Assumes the click lands on a column; getColumn would fail for an x with no column.
      int col = this.model.columns.getColumnIndexAtX(event.getX());
      ConfigurableTableColumn column = (ConfigurableTableColumn)this.model.columns.getColumn(col);
      List sortColumns = this.model.columns.getSelectedColumns();
      if(sortColumns.contains(column)) {
         if(event.isControlDown()) {
            sortColumns.remove(column);
         } else {
            // Without Ctrl, other sort columns are dropped and this column's order is cycled
            // below.
            sortColumns.clear();
         }

         int order = ConfigurableTableColumn.sortDirection(column.getSortOrder());
         column.setSortOrder(order);
         // A column whose order cycled to none leaves the sort list.
         if(order != ConfigurableTableColumn.SORT_NONE) {
            sortColumns.add(column);
         }
      } else {
         // Without Ctrl a click replaces the current sort columns.
         if(!event.isControlDown()) {
            sortColumns.clear();
         }

         sortColumns.add(column);
         // A newly added sort column always starts ascending.
         column.setSortOrder(ConfigurableTableColumn.SORT_ASC);
      }

      this.model.resort();
   }
}
