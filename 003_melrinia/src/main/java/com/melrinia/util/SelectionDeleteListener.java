package com.melrinia.util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Delete over a selection in a date-mask field: the caret goes back to where the selection began
 * (the mask would otherwise move it), and stays hidden meanwhile.
 */
class SelectionDeleteListener implements KeyListener {
    final AliasTextField field;
    private int selectionStart = -1;

    SelectionDeleteListener(AliasTextField field) {
        this.field = field;
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        if (field.format instanceof DateMaskFormatter && e.getKeyCode() == KeyEvent.VK_DELETE) {
            if (field.getSelectedText() != null) {
                selectionStart = field.getSelectionStart();
                field.getCaret().setVisible(false);
            } else {
                selectionStart = -1;
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        if (field.format instanceof DateMaskFormatter && e.getKeyCode() == KeyEvent.VK_DELETE
                && selectionStart != -1) {
            field.setCaretPosition(selectionStart);
            field.getCaret().setVisible(true);
        }
    }
}
