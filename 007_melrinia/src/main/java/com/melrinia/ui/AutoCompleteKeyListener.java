/*
 * Key listener for the combo box's text editor that filters suggestions as the user types.
 * keyPressed records the text before the key. keyReleased ignores navigation keys. On Enter it
 * copies the first suggestion into the field when nothing past index 0 is selected. Otherwise it
 * filters only if the text actually changed.
 */
package com.melrinia.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

class AutoCompleteKeyListener implements KeyListener {
   
   private String lastText;
   final AutocompleteComboBox autoComplete;
   
   AutoCompleteKeyListener(AutocompleteComboBox autoComplete) {
      this.autoComplete = autoComplete;
   }

   public void keyTyped(KeyEvent evt) {/*ничего*/}

   public void keyPressed(KeyEvent evt) {
      lastText = ((JTextField)evt.getComponent()).getText();
   }

   public void keyReleased(KeyEvent evt) {
      for (int i = 0; i < AutocompleteComboBox.NAVIGATION_KEYS.length; i++) {
         if (evt.getKeyCode() == AutocompleteComboBox.NAVIGATION_KEYS[i]) return;
      }
      JTextField com = (JTextField)evt.getComponent();
      if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
         if (((AutocompleteComboBox)evt.getComponent().getParent()).getSelectedIndex() <= 0 && autoComplete.dataModel.getSize() > 0) {
            com.setText((String)autoComplete.dataModel.getElementAt(0));               
         }   
         return;
      }
      String text = com.getText();
      int pos = com.getCaretPosition();
      if (!lastText.equals(text)) {
         // Filtering needs more than two non-blank characters, so "ab " hides the popup while
         // "abc" filters at the caret position.
         if (text.trim().length() > 2) {
            autoComplete.applyFilter(text, pos);
         } else {
            autoComplete.hidePopup();
         }
      }
   }
}
