package com.melrinia.swing.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Checkbox editor that enables itself per row from the table's ItemTableModel.
 */
class CheckBoxCellEditor extends DefaultCellEditor {
  final DocumentTable theme;

  CheckBoxCellEditor(DocumentTable paramDocumentTable, JCheckBox paramJCheckBox) {
    super(paramJCheckBox);
    this.theme = paramDocumentTable;
  }

  @Override
  public Component getTableCellEditorComponent(JTable paramJTable, Object paramObject, boolean paramBoolean, int paramInt1, int paramInt2)
  {
    // The model must be an ItemTableModel or this cast throws; editability is decided by the row
    // alone.
    boolean bool = ((ItemTableModel) paramJTable.getModel()).isEditable(paramInt1);
    this.editorComponent.setEnabled(bool);
    JCheckBox localJCheckBox = (JCheckBox) this.editorComponent;
    if ((paramObject != null) && (paramObject instanceof Boolean))
      localJCheckBox.setSelected(((Boolean) paramObject).booleanValue());
    else {
      localJCheckBox.setSelected(false);
    }
    return this.editorComponent;
  }
}
