/*
 * Text area UI that adds its own focus listener alongside the standard listeners and removes it
 * with them. It paints the background in the component's own color when the component is enabled
 * and editable, and in AppConfig's disabled control color otherwise.
 */
package com.melrinia.util;

import java.awt.Graphics;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.JTextComponent;

public class FocusAwareTextAreaUI extends BasicTextAreaUI {
  private FocusListener focusListener=new RepaintOnFocusListener();

  public static ComponentUI createUI(JComponent editor) {
    return new FocusAwareTextAreaUI();
  }

  protected void installListeners() {
    super.installListeners();
    getComponent().addFocusListener(focusListener);
  }

  protected void uninstallListeners() {
    super.uninstallListeners();
    getComponent().removeFocusListener(focusListener);
  }

  protected void paintBackground(Graphics g) {
    JTextComponent comp = getComponent();
    if (comp.isEnabled() && comp.isEditable()) g.setColor(comp.getBackground());
    else g.setColor(AppConfig.getCurrent().getControlDisabled());
    SwingPainter.paintTextFieldBackground(comp,g,g.getColor(),null);
  }
}
