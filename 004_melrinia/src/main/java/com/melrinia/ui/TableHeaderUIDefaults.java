/*
 * Extends the application look and feel so table headers use DraggableHeaderUI, keeping all other
 * class defaults from AppLookAndFeel.
 */
package com.melrinia.ui;

import javax.swing.UIDefaults;

final class TableHeaderUIDefaults extends AppLookAndFeel {
  protected void initClassDefaults(UIDefaults table) {
    super.initClassDefaults(table);

    table.put("TableHeaderUI", DraggableHeaderUI.class.getName());
  }
}
