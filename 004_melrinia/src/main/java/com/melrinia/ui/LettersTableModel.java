/*
 * Backs the letters table: each row is an AbstractAttributes, and each cell is the row's attribute
 * under the identifier of the column at that index in the ConfigColumnModel. Sorting uses a
 * RowComparator fed with the column model's locked columns; the header listener edits that list on
 * clicks and then calls resort.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import java.awt.event.MouseEvent;

/**
 * модель таблицы сообщений. хранит сами письма
 */
public class LettersTableModel extends AbstractTableModel {
    private List<AbstractAttributes> rows = new ArrayList<AbstractAttributes>();
    ConfigColumnModel columns;
    private RowComparator rowComparator = new RowComparator(); // сортировщик рядов в таблице

    public LettersTableModel(ConfigColumnModel columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return columns.getColumnCount();
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        AbstractAttributes attributes = rows.get(rowIndex);

        return attributes.getAttribute(columns.getIdentifierAt(columnIndex));
    }
    
    
    public void setRows(List<AbstractAttributes> input) {
        // Keeps the caller's list itself, so later sorting reorders that same list in place.
        rows = input;

        // A TableModelEvent built from only a source tells listeners that all row data may have
        // changed.
        fireTableChanged(new TableModelEvent(this));
    }

    public List<AbstractAttributes> getRows() {
        return rows;
    }

    /**
     * @param row индекс письма в таблице
     * @return само письмо
     */
    public AbstractAttributes getRow(int row) {
        return rows.get(row);
    }
    

    public MouseAdapter createHeaderListener() {
        return new HeaderClickListener(this);
    }

    
    public void resort() {
        sortByColumns(columns.getLockedColumns());
    }
    
    public void sortByColumns(List<TableColumn> columns) {
        rowComparator.setColumns(columns);
        // Sorts in place, then fires a full change event so the view redraws every row.
        Collections.sort(rows, rowComparator);
        fireTableChanged(new TableModelEvent(this));
    }

    static class HeaderClickListener extends MouseAdapter {
       final LettersTableModel model;

       HeaderClickListener(LettersTableModel model) {
          super();
          this.model = model;
       }

       @Override
       public void mouseClicked(MouseEvent event) {
          int col = this.model.columns.getColumnIndexAtX(event.getX());
          ConfigurableTableColumn column = (ConfigurableTableColumn)this.model.columns.getColumn(col);
          List sortColumns = this.model.columns.getLockedColumns();
          // A Ctrl-click on a sort column removes it and re-adds it at the end with its next
          // order, so it becomes the last sort key. A plain click clears the list and keeps only
          // this column, unless its next order is SORT_NONE, which leaves the list empty.
          if(sortColumns.contains(column)) {
             if(event.isControlDown()) {
                sortColumns.remove(column);
             } else {
                sortColumns.clear();
             }

             int order = ConfigurableTableColumn.sortDirection(column.getSortOrder());
             column.setSortOrder(order);
             if(order != ConfigurableTableColumn.SORT_NONE) {
                sortColumns.add(column);
             }
          } else {
             // Without Ctrl a click replaces the current sort columns.
             if(!event.isControlDown()) {
                sortColumns.clear();
             }

             sortColumns.add(column);
             // A newly added column always starts ascending, e.g. a Ctrl-click on C while sorted
             // by [B] gives [B, C] with C ascending.
             column.setSortOrder(ConfigurableTableColumn.SORT_ASC);
          }

          this.model.resort();
       }
    }
}
