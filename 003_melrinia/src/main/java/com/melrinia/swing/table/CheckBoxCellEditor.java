/*
 * Edits boolean table cells with a check box that is enabled only for rows the table's
 * ItemTableModel reports as editable, and ticked only when the cell value is Boolean true.
 */
package com.melrinia.swing.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

class CheckBoxCellEditor extends DefaultCellEditor {
  final DocumentTable documentTable;

  CheckBoxCellEditor(DocumentTable documentTable, JCheckBox checkBox) {
    super(checkBox);
    this.documentTable = documentTable;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // The table's model must be an ItemTableModel; otherwise this cast throws ClassCastException.
    boolean editable = ((ItemTableModel) table.getModel()).isEditable(row);
    this.editorComponent.setEnabled(editable);
    JCheckBox checkBox = (JCheckBox) this.editorComponent;
    if ((value != null) && (value instanceof Boolean))
      checkBox.setSelected(((Boolean) value).booleanValue());
    else {
      checkBox.setSelected(false);
    }
    return this.editorComponent;
  }
}
