package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for check events arising from column checkboxes and switches
 * visibility of the corresponding table column.
 */
class ColumnToggleListener implements ActionListener {
    /**
     * Table whose column model must be a ConfigColumnModel.
     */
    private ResizableTable table;

    public ColumnToggleListener(ResizableTable table) {
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        // Only ColumnCheckBox sources are expected; any other source throws ClassCastException.
        ColumnCheckBox cb = (ColumnCheckBox)e.getSource();
        String colId = cb.getValue();
        boolean checked = cb.isSelected();
        ConfigColumnModel colModel = (ConfigColumnModel)table.getColumnModel();
        colModel.setColumnVisible(colId, checked);
        //save visibility setting
        ColumnPrefs.saveColumnVisibility(table.getName(), colId, checked);
    }
}
