/*
 * A white, borderless checkbox menu item that carries a string value. toString returns that value,
 * so anything that displays the item through toString shows the value, which is null until
 * setValue is called.
 */
package com.melrinia.ui;

import java.awt.Color;

import javax.swing.JCheckBoxMenuItem;

class ColumnCheckBox extends JCheckBoxMenuItem {
   private String value;

   public ColumnCheckBox() {
      this.setBackground(new Color(255, 255, 255));
      this.setBorder(null);
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

   @Override
   public String toString() {
      return this.value;
   }
}
