/*
 * Edits a table cell through an alias text field and restores the row selection once editing
 * stops. Each time editing starts, the editor records the table and row, clears the field, and
 * sets editability from the row's item and the table model. stopCellEditing later reselects the
 * remembered row. The reselection therefore only does anything after getTableCellEditorComponent
 * has run.
 */
package com.melrinia.swing.table;

import com.melrinia.util.AliasTextField;
import com.melrinia.util.CellBorder;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

// -----------------------------------------------------------------------------
/** For editable cell editor
 */
public class EditableCellEditor extends DefaultCellEditor {

    /**
     * Row being edited, remembered so stopCellEditing can reselect it.
     */
    private int row;
    protected JTable table;
    /**
     * While null, the field's editable flag is never touched; once set, it names the item
     * attribute that decides it.
     */
    private String fieldName = null;

    // -------------------------------------------------------- 
    /** Constructor
     */
    public EditableCellEditor(final AliasTextField f) {
        super(f);
    }

    // -------------------------------------------------------- 
    /** Loads the editor
     */
    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
        this.table = table;
        this.row = row;

        ItemTableModel model = (ItemTableModel)table.getModel();

        ((AliasTextField)getComponent()).setText("");
        ((AliasTextField)getComponent()).setBorder(new CellBorder());

        // With a field name set, the field is editable only while the row item's attribute is an
        // empty string: an attribute of "" allows typing, while "A1" locks it. The value is cast
        // to String, so a non-string attribute throws ClassCastException and a null one throws
        // NullPointerException.
        if (fieldName != null)
            ((AliasTextField)getComponent()).setEditable(
                ((String)model.getItem(row).
                 getAttribute(fieldName)).length() == 0);

        // Separately from the editable flag, the whole component is disabled for rows the model
        // reports as not editable.
        getComponent().setEnabled(model.isEditable(row));

        return super.getTableCellEditorComponent(table, value,
                                                 isSelected, row, column);
    }

    // ----------------------------------------------------------
    /** Sets editor field name
     */
    public void setFieldName(String value) {
        fieldName = value;
    }


    // ---------------------------------------------------------- 
    /**
     * Overrides <code>AbstractCellEditor.isCellEditable</code>.
     *
     * A mouse event starts editing when it hits the selected row
     * or is a double click; any other event always starts editing.
     *
     * @param e  the event
     * @return   true if cell is ready for editing, false otherwise
     */
    @Override
    public boolean isCellEditable(EventObject e) {

        if (e instanceof MouseEvent) {

            MouseEvent event = (MouseEvent)e;
            JTable t = (JTable)event.getSource();

            // Example: with row 3 selected, a single click on row 3 starts editing, a single click
            // on row 5 does not, and a double click on row 5 does.
            return t.getSelectedRow() == t.rowAtPoint(event.getPoint()) ||
                (event.getClickCount() >= 2);
        }

        return true;
    }


    // ---------------------------------------------------------- 
    /** Stops cell editing
     */
    @Override
    public boolean stopCellEditing() {

        boolean result = super.stopCellEditing();

        // table stays null until an editor component has been requested, so stopping before any
        // edit leaves the selection alone.
        if (table != null) {
            // Reselects the remembered row as a single-row selection, replacing any other selected
            // rows.
            table.getSelectionModel().setSelectionInterval(row, row);
        }

        return result;
    }

}
