package com.melrinia.ui;

/** Модель с единственной колонкой, заголовок которой берётся по ключу "serial" */
class SerialColumnModel extends SortableTableModel {

    /**
     * The single column header comes from the shared bundle's "serial" key.
     */
    public SerialColumnModel() {
        setColumnNames(new String[]{TokenSelectDialog.bundle.getString("serial")});
    }
}
