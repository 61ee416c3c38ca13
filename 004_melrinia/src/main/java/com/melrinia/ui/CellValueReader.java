package com.melrinia.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Reads one cell of a RowTableModel on the event dispatch thread for a caller on another thread,
 * which waits for the value.
 */
class CellValueReader implements Runnable {

    final RowTableModel model;
    final int row;
    final int column;
    private Object value;

    CellValueReader(RowTableModel model, int row, int column) {
        this.model = model;
        this.row = row;
        this.column = column;
    }

    public void run() {
        value = model.getCellValue(model.rows.get(row), column);
    }

    Object read() {
        try {
            SwingUtilities.invokeAndWait(this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }
}
