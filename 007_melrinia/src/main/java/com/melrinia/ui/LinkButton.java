package com.melrinia.ui;

import javax.swing.JButton;

/**
 * Borderless button without a content area, rendered by the LinkButtonUI delegate.
 */
 class LinkButton extends JButton {
  /**
   * Swing looks up the UI delegate by this ID, so a LinkButtonUI entry must be registered in
   * UIManager defaults before the button is created.
   */
  private static final String UI_CLASS_ID = "LinkButtonUI";
  final ButtonLabelPanel owner;

  public LinkButton(ButtonLabelPanel owner, String text) {
    this.owner = owner;
    // Rollover is turned on so the delegate can tell when the pointer is over the link.
    setRolloverEnabled(true);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setText(text);
  }

  @Override
  public String getUIClassID() {
    return UI_CLASS_ID;
  }
}
