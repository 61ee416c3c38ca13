/*
 * Enables the menu when a property named like its action command changes to the string "enable";
 * any other new value disables it.
 */
package com.melrinia.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenu;

final class MenuEnableListener implements PropertyChangeListener
{
   // Menu.
   final JMenu menu;

   MenuEnableListener(JMenu menu)
   {
      this.menu = menu;
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      String ac = menu.getActionCommand();
      if (ac != null && ac.equals(e.getPropertyName()))
      {
         menu.setEnabled("enable".equals(e.getNewValue()));
      }
   }
}
