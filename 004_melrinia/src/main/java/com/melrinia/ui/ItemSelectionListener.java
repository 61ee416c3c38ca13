package com.melrinia.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener implements ItemListener {
  final FocusHolder panel;

  ItemSelectionListener(FocusHolder panel) {
    this.panel = panel;
  }

  // -- Core

  /**
   * При выборе нового пользователя очищает и блокирует поле ввода,
   * сбрасывает обработчик статуса и включает кнопку выбора
   */
  public void itemStateChanged(ItemEvent e) {
    // Deselect events are ignored, so each change of choice is handled once.
    if (e.getStateChange() != ItemEvent.SELECTED)
      return;

    Object item = e.getItem();
    // The choice is matched by reference against the NEW_USER constant, not by equals.
    boolean newUser = UserInfo.NEW_USER == item;

    // The field becomes non-editable for a new user and editable for any other choice.
    panel.keystoreField.setEditable(!newUser);
    if (newUser) {
      panel.keystoreField.setText("");
      // Clears the application's status handler while no existing user is chosen.
      TickerApplication.getInstance().setStatusHandler((UserInfo) null);
      panel.chooseButton.setEnabled(true);
    }
  }
}
