/*
 * Swing combo box used as a table cell editor that keeps a list of remembered items next to its
 * model and hooks an ItemKeyListener to the editor component.
 */
package com.melrinia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ListComboBox extends JComboBox {
    List items = new ArrayList();
    private static final int MAX_ROW_COUNT = 7;

    public ListComboBox(){
        setModel(new DefaultComboBoxModel());
        putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
        getEditor().getEditorComponent().addKeyListener(new ItemKeyListener(this));
    }

    public ListComboBox(Vector vector) {
        this();
        // Each element goes into both the remembered list and the model, in the same order.
        for (Object o : vector) {
            rememberItem(o);
            addItem(o);
        }
    }

    public void rememberItem(Object object){
        items.add(object);
    }

    /**
     * Only the remembered list is emptied; the model keeps its entries, and the row count is set
     * back to seven.
     */
    public void clearItems(){
        items.clear();
        setMaximumRowCount(MAX_ROW_COUNT);
    }
}
