package com.melrinia.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.text.JTextComponent;

/**
 * Completes typing in a ListComboBox's editor from its remembered items: after each key the list
 * holds the remembered items that start with the typed text (ignoring case), at most seven rows
 * shown, and opens when there are any.
 */
class ItemKeyListener extends KeyAdapter {

    private static final int MAX_ROW_COUNT = 7;

    final ListComboBox owner;

    ItemKeyListener(ListComboBox owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_ENTER
                || code == KeyEvent.VK_ESCAPE) {
            return;
        }
        JTextComponent editor = (JTextComponent) e.getSource();
        String text = editor.getText();
        int caret = editor.getCaretPosition();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (Object item : owner.items) {
            if (String.valueOf(item).toLowerCase().startsWith(text.toLowerCase())) {
                model.addElement(item);
            }
        }
        owner.setModel(model);
        // Setting a model selects its first item; the editor keeps what was typed.
        editor.setText(text);
        editor.setCaretPosition(Math.min(caret, text.length()));
        owner.setMaximumRowCount(Math.min(MAX_ROW_COUNT, Math.max(1, model.getSize())));
        if (model.getSize() > 0 && owner.isShowing()) {
            owner.showPopup();
        } else {
            owner.hidePopup();
        }
    }
}
