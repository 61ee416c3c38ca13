package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Stores a table's column layout when it sends "tableColumnsChanged" (BufferedTable.saveProperties):
 * the visible columns under the table name and the column order under the name + "all", the keys
 * ScreenBuilder restores a managed table from.
 */
final class TableColumnsListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
        if (!"tableColumnsChanged".equals(event.getPropertyName()))
            return;
        List labels = (List) event.getNewValue();
        String name = (String) labels.get(0);
        AppContext2.getInstance().saveSetting(name, (String) labels.get(1));
        AppContext2.getInstance().saveSetting(name + "all", (String) labels.get(2));
    }
}
