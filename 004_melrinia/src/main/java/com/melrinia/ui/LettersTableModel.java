package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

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

    /**
     * Columns map to attribute keys by identifier, so the view order of columns does not change
     * which value is read.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        AbstractAttributes attributes = rows.get(rowIndex);

        return attributes.getAttribute(columns.getIdentifierAt(columnIndex));
    }
    
    
    /**
     * The given list is kept, not copied, and later sorts reorder it in place.
     */
    public void setRows(List<AbstractAttributes> input) {
        rows = input;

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

    
    /**
     * Sorts by the locked columns of the column model.
     */
    public void resort() {
        sortByColumns(columns.getLockedColumns());
    }
    
    /**
     * The parameter shadows the columns field; rows are sorted in place and a full-table change
     * event makes the view reload everything.
     */
    public void sortByColumns(List<TableColumn> columns) {
        rowComparator.setColumns(columns);
        Collections.sort(rows, rowComparator);
        fireTableChanged(new TableModelEvent(this));
    }
}
