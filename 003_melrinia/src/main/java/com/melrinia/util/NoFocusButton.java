/*
 * Button that never takes keyboard focus: each constructor disables focus on click.
 */
package com.melrinia.util;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class NoFocusButton extends JButton {
  public NoFocusButton() {
    super();
    setRequestFocusEnabled(false);
  }

  public NoFocusButton(Action a) {
    super(a);
    setRequestFocusEnabled(false);
  }

  public NoFocusButton(Icon icon) {
    super(icon);
    setRequestFocusEnabled(false);
  }

  public NoFocusButton(String text) {
    super(text);
    setRequestFocusEnabled(false);
  }

  public NoFocusButton(String text, Icon icon) {
    super(text, icon);
    setRequestFocusEnabled(false);
  }

  /**
   * Overriding this keeps focus off even if setFocusable(true) is called later.
   */
  public boolean isFocusable() {
    return false;
  }
}
