package com.melrinia.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/** Ставит позицию курсора в поле ввода на место, если пустое поле получает фокус */
class EmptyFieldFocusListener implements FocusListener {
  final AutoClearField field;

  EmptyFieldFocusListener(AutoClearField field) {
    this.field = field;
  }

  /**
   * Puts the caret at position 0 when the field is empty. A null text counts as empty.
   */
  public void focusGained(FocusEvent e) {
    if ((field.getText() == null) || "".equals(field.getText()))
      field.setCaretPosition(0);
  }

  public void focusLost(FocusEvent e) {
  }
}
