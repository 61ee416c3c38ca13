/*
 * Combo box popup that stacks its content vertically with BoxLayout, paints the header border from
 * UiBorders, and holds only the inherited scroller in place of BasicComboPopup's default setup.
 */
package com.melrinia.ui;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboPopup;

class ScrollingComboPopup extends BasicComboPopup {
  ScrollingComboPopup(JComboBox comboBox) {
    super(comboBox);
  }

  @Override
  protected void configurePopup() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    setBorderPainted(true);
    setBorder((Border) UiBorders.getHeaderBorder());
    setOpaque(false);
    add(scroller);
    setDoubleBuffered(true);
  }
}
