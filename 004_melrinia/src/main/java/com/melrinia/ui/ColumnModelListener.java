/*
 * Keeps an OperationsFrame in step with a table's column model: margin changes and added, moved or
 * removed columns each call the owner's syncColumnWidths, while column selection changes are
 * ignored.
 */
package com.melrinia.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * Listener изметений модели колонок таблицы
 */
class
ColumnModelListener implements TableColumnModelListener {
    // Parent window descriptor
    final OperationsFrame owner;

    /**
     * Parent container initializer
     */
    ColumnModelListener(OperationsFrame owner) {
        super();
        this.owner = owner;
    }

    /**
     * Ширина изменена
     */
    public
    void columnMarginChanged(ChangeEvent e) {
        // Width and margin changes trigger the same resync as the structural events below, so the
        // owner's widths are redone after any layout change.
        owner.syncColumnWidths();
    }

    /**
     * Выделение колонок изменено
     */
    public
    void columnSelectionChanged(ListSelectionEvent e) {
    }

    /**
     * Добавлена колонка
     */
    public
    void columnAdded(TableColumnModelEvent e) {
        owner.syncColumnWidths();
    }

    /**
     * Колонка перемещена
     */
    public
    void columnMoved(TableColumnModelEvent e) {
        owner.syncColumnWidths();
    }

    /**
     * Колонка удалена
     */
    public
    void columnRemoved(TableColumnModelEvent e) {
        owner.syncColumnWidths();
    }
}
