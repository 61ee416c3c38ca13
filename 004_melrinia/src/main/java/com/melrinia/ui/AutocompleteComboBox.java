/*
 * Editable combo box whose editor field carries an AutoCompleteKeyListener. setItems stores the
 * full list, and setTextAndFilter shows only the items that contain the typed text, then opens the
 * popup. Filtering never changes items, so each call starts again from the whole list.
 */
package com.melrinia.ui;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Combobox, поддерживающий автозаполнение и фильтрацию списка по введенным данным.
 * <p>
 * Может быть использован как элемент ввода данных в ячейке таблицы.
 */
public class AutocompleteComboBox extends JComboBox {
  private static final String UI_CLASS_ID = "MelriniaAutocompleteTextFieldUI";
  static final int[] NAVIGATION_KEYS = new int[] {
      KeyEvent.VK_UP,
      KeyEvent.VK_DOWN,
      KeyEvent.VK_PAGE_UP,
      KeyEvent.VK_PAGE_DOWN,
      KeyEvent.VK_KP_UP,
      KeyEvent.VK_KP_DOWN
  };

  private String[] items = new String[0];

  public AutocompleteComboBox() {
    setEditable(true);
    ComboBoxEditor cbEditor = new BasicComboBoxEditor();
    cbEditor.getEditorComponent().addKeyListener(new AutoCompleteKeyListener(this));
    ComponentAlignment.setBottomAlign((JTextField) cbEditor.getEditorComponent());
    setEditor(cbEditor);

    // combobox ведет себя как редактор ячейки таблицы
    putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
  }

  public String getUIClassID() {
    return UI_CLASS_ID;
  }

  /**
   * Copies the vector into the array, and every element must be a String. The shown model stays as
   * it is until the next setTextAndFilter.
   */
  public void setItems(Vector items) {
    this.items = new String[items.size()];
    for (int i = 0; i < items.size(); i++) {
      this.items[i] = (String) items.elementAt(i);
    }
  }

  public String getText2() {
    return ((JTextField) editor.getEditorComponent()).getText();
  }

  /**
   * Фильтрует список по введенному тексту и показывает его.
   */
  final void setTextAndFilter(String text, int caretLocation) {
    String[] filteredItems = filterItems(text);
    // A model built from an array starts with its first item selected, so the typed text and caret
    // are written back after the swap. Skipping the swap when the items match leaves the caret
    // alone.
    if (isModelDifferent(filteredItems)) {
      setModel(new DefaultComboBoxModel(filteredItems));
      JTextField textField = (JTextField) editor.getEditorComponent();
      textField.setText(text);
      textField.setCaretPosition(caretLocation);
    }
    if (dataModel.getSize() > 0) {
      showPopup();
    }
  }

  /**
   * Compares by size and then by membership, so the same items in another order count as equal.
   */
  private boolean isModelDifferent(String[] items) {
    if (dataModel.getSize() != items.length) {
      return true;
    }
    for (int i = 0; i < items.length; i++) {
      if (((DefaultComboBoxModel) dataModel).getIndexOf(items[i]) == -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Case-insensitive substring match: from Alpha, Beta and Gamma, "PH" keeps Alpha, and empty
   * input keeps all three.
   */
  private String[] filterItems(String input) {
    List<String> bisonMatches = new ArrayList<>();
    for (int i = 0; i < items.length; i++) {
      String item = items[i];
      if (item.toLowerCase().indexOf(input.toLowerCase()) != -1) {
        bisonMatches.add(item);
      }
    }
    String[] matches = new String[bisonMatches.size()];
    for (int i = 0; i < bisonMatches.size(); i++) {
      matches[i] = bisonMatches.get(i);
    }
    return matches;
  }
}
