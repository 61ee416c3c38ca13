/*
 * Edits table cells with a combo box. Editing starts on a click in the row that is already
 * selected, or on a double click. The box is enabled only for rows that the table's ItemTableModel
 * reports as editable. getTableCellEditorComponent records the table and row, and stopCellEditing
 * later uses them to select that row again once the edit is committed.
 */
package com.melrinia.swing.table;

import com.melrinia.util.CellBorder;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ComboBoxCellEditor extends DefaultCellEditor {

    protected JTable table;

    protected int row;

    public ComboBoxCellEditor(JComboBox comboBox) {
        super(comboBox);
    }

    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) anEvent;
            JTable currentTable = (JTable) mouseEvent.getSource();
            int selectedRow = currentTable.getSelectedRow();
            int clickedRow = currentTable.rowAtPoint(mouseEvent.getPoint());
            // A single click on an unselected row only selects it. For example, with row 2
            // selected, one click on row 5 returns false, while a double click on row 5 or one
            // click on row 2 starts editing. Non-mouse events, such as keystrokes, always start
            // editing.
            return (selectedRow == clickedRow || mouseEvent.getClickCount() >= 2);
        }
        return true;
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column)
    {
        this.table = table;
        this.row = row;
        // The cast requires the table model to be an ItemTableModel.
        boolean editable = ((ItemTableModel) table.getModel()).isEditable(row);
        this.editorComponent.setEnabled(editable);
        this.editorComponent.setBorder(new CellBorder());
        JComboBox combo = (JComboBox) this.editorComponent;
        // Cleared first so that an unmatched value leaves nothing selected instead of the choice
        // from the previous edit.
        combo.setSelectedIndex(-1);
        if (value != null) {
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                // An item matches by equals or, for String items, by comparing with the value's
                // text, so a non-String value whose toString equals an item's label still selects
                // it.
                if (item.equals(value) ||
                    (item instanceof String && ((Comparable) item).compareTo(value.toString()) == 0))
                {
                    combo.setSelectedIndex(i);
                    break;
                }
            }
            //Set selected item even if it is not found in combobox,
            //but combobox is editable.
            if (combo.isEditable() && combo.getSelectedIndex() == -1) {
                combo.setSelectedItem(value);
            }
        }
        return editorComponent;
    }

    public boolean stopCellEditing() {
        boolean result = super.stopCellEditing();
        if (table != null) {
            // Selects the edited row again and stops this table from ending edits on focus loss.
            table.getSelectionModel().setSelectionInterval(row, row);
            table.putClientProperty("terminateEditOnFocusLost", Boolean.FALSE);
        }
        return result;
    }
}
