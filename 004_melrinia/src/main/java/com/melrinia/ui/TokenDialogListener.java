package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JTable;

/**
 * The buttons, keys and mouse of the token choice dialog: Refresh reloads the list, Select (or a
 * double click, or Enter on the list) takes the chosen token, Cancel (or Escape) closes.
 */
class TokenDialogListener extends MouseAdapter implements ActionListener, KeyListener {

    final TokenSelectDialog dialog;

    TokenDialogListener(TokenSelectDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        String text = ((JButton) e.getSource()).getText();
        if (text.equals(TokenSelectDialog.bundle.getString("refresh"))) {
            dialog.refreshTokens();
        } else if (text.equals(TokenSelectDialog.bundle.getString("select"))) {
            dialog.selectToken();
        } else {
            dialog.close();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && e.getSource() instanceof JTable) {
            dialog.selectToken();
        }
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dialog.close();
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() instanceof JTable) {
            e.consume();
            dialog.selectToken();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
