/*
 * Edits JTable cells. A Boolean value gets a checkbox and any other value gets a formatted
 * CommandTextField, with a ColoredValue first unwrapped into its value and text. Text is converted
 * through the ValueFormatter: formatValue fills the field, and parseValue turns it back using
 * rawValue, captured when the editor was built, as context. Pressing Enter, toggling the checkbox
 * or moving focus away all end editing through stopCellEditing. The table's model must be a
 * RowTableModel, since the text editor casts to it.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class TickerCellEditor extends AbstractCellEditor implements
        ActionListener, FocusListener, TableCellEditor {

    private ValueFormatter model;
    private JComponent editorComponent;
    private String rawValue;

    public TickerCellEditor(ValueFormatter model) {
        this.model = model;
    }

    @Override
    public Object getCellEditorValue() {
        // A text editor's value is parsed with the rawValue captured at creation and a checkbox
        // gives its Boolean. Any other case, including no editor yet, gives null.
        if (editorComponent instanceof CommandTextField) {
            String src = ((CommandTextField) editorComponent).getNormalizedText();
            return model.parseValue(src, rawValue);
        } else if (editorComponent instanceof JCheckBox) {
            return ((JCheckBox) editorComponent).isSelected();
        }

        return null;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {

        // This stays null unless the value is a ColoredValue, whose text then becomes the command
        // value for the text editor.
        String c = null;
        if (value instanceof ColoredValue) {
            c = ((ColoredValue) value).getText();
            value = ((ColoredValue) value).getValue();
        }
        if (value instanceof Boolean) {
            editorComponent = createCheckBoxEditor(table, value, isSelected,
                    row, column);
        } else {
            editorComponent = createTextEditor(table, value, isSelected, row,
                    column, c);
        }

        return editorComponent;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {

            // Any click of one or more starts editing, and every non-mouse event starts editing
            // too.
            return ((MouseEvent) anEvent).getClickCount() >= 1;
        }
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        // Clicking a checkbox editor does not select the cell, but clicking a text editor does.
        return editorComponent instanceof JTextField;
    }

    private JCheckBox createCheckBoxEditor(JTable table, Object value,
            boolean isSelected, int row, int column) {

        JCheckBox checkBox = new JCheckBox();
        ComponentAlignment.setTopAlign(checkBox);
        checkBox.setRequestFocusEnabled(false);

        boolean val = false;

        if (value instanceof Boolean) {
            val = (boolean) value;
        } else if (value instanceof String) {
            val = value.equals("true");
        }

        checkBox.setSelected(val);
        // find renderer and try to set the same background if the renderer is
        // not found the checkbox is transparent
        Component rendererComponent = table.getCellRenderer(row, column)
                .getTableCellRendererComponent(table, value, isSelected, true,
                        row, column);

        if (rendererComponent != null) {
            checkBox.setOpaque(true);
            checkBox.setBackground(rendererComponent.getBackground());
            if (rendererComponent instanceof JComponent) {
                checkBox.setBorder(((JComponent) rendererComponent)
                        .getBorder());
            }
            if (rendererComponent instanceof JCheckBox) {
                checkBox.setHorizontalAlignment(((JCheckBox) rendererComponent)
                        .getHorizontalAlignment());
            }
        } else {
            checkBox.setOpaque(false);
        }
        // A toggle fires actionPerformed, so a single click commits the new value at once.
        checkBox.addActionListener(this);
        return checkBox;
    }

    private JTextField createTextEditor(JTable table, Object value,
            boolean isSelected, int row, int column, String commandValue) {

        // With no ColoredValue text, the column's header title becomes the parse context. That
        // title is looked up by the view column index.
        rawValue = commandValue == null ? ((RowTableModel) table
                .getModel()).getHeaderTitle(column) : commandValue;

        CommandTextField ret = new CommandTextField();
        ComponentAlignment.setBottomAlign(ret);

        Format format = ((RowTableModel) table.getModel()).getFormat(column);
        if (format != null) {
            ret.setFormat(format);
        }

        // Alignment is looked up by the model index, which is converted from the view column
        // through the column model.
        ret.setHorizontalAlignment(((RowTableModel) table.getModel())
                .getColumnAlignment(table.getColumnModel().getColumn(column)
                        .getModelIndex()));
        // A null value shows empty text. Note that formatValue receives the command value, which
        // may be null, and not rawValue.
        ret.setText(value != null ? model.formatValue(value, commandValue)
                : "");

        ret.addActionListener(this);
        ret.addFocusListener(this);
        // Draws a one-pixel light gray line above and below the field only.
        ret
                .setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0,
                        Color.LIGHT_GRAY));
        return ret;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        stopCellEditing();
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Editing stops only when focus leaves the current editor. Focus events from editors built
        // for earlier cells, which still hold this listener, are ignored.
        if (e.getSource().equals(editorComponent)) {
            stopCellEditing();
        }

    }

    @Override
    public void focusGained(FocusEvent e) {
    }
}
