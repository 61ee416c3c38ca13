/*
 * Drives filtering of an AutocompleteComboBox from its editor text field. keyPressed records the
 * text before the key, and keyReleased compares it with the text after, so only real edits filter.
 * Navigation keys are ignored. Enter puts the first model entry into the field when the selected
 * index is 0 or less.
 */
package com.melrinia.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

class AutoCompleteKeyListener implements KeyListener {

  private String lastText;
  final AutocompleteComboBox owner;

  AutoCompleteKeyListener(AutocompleteComboBox owner) {
    this.owner = owner;
  }

  public void keyTyped(KeyEvent e) {
  }

  public void keyPressed(KeyEvent e) {
    lastText = ((JTextField) e.getComponent()).getText();
  }

  public void keyReleased(KeyEvent e) {
    for (int i = 0; i < AutocompleteComboBox.NAVIGATION_KEYS.length; i++) {
      if (e.getKeyCode() == AutocompleteComboBox.NAVIGATION_KEYS[i]) {
        return;
      }
    }
    final JTextField textField = (JTextField) e.getComponent();
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      AutocompleteComboBox box = (AutocompleteComboBox) e.getComponent().getParent();
      if (box.getSelectedIndex() <= 0 && owner.getModel().getSize() > 0) {
        textField.setText((String) owner.getModel().getElementAt(0));
      }
      return;
    }

    final String text = textField.getText();
    final int caretPosition = textField.getCaretPosition();
    // Filtering needs more than two characters after trimming: "abc" filters, while " ab " hides
    // the popup.
    if (!lastText.equals(text)) {
      if (text.trim().length() > 2) {
        owner.setTextAndFilter(text, caretPosition);
      } else
        owner.hidePopup();
    }
  }
}
