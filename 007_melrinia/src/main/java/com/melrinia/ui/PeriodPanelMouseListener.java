/*
 * Mouse listener for period cells. Hovering a hand-cursor panel highlights it in the configured
 * primary control color. Clicking a CellPanel stores the owner calendar's year, the cell's period
 * type and its index in the owner's periodParams, then notifies the owner.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JPanel;

class PeriodPanelMouseListener extends MouseAdapter {
   
   private Color savedBackground;
   private Color highlightColor = AppConfig.getCurrent().getPrimaryControl();
   final ButtonCommand owner;
   
   PeriodPanelMouseListener(ButtonCommand owner) {
      this.owner = owner;
   }
   
   @Override
   public void mouseClicked(MouseEvent evt) {
      // This is an exact class check, so events from subclasses of CellPanel are ignored.
      if (evt.getSource().getClass() != CellPanel.class) return;
      CellPanel cell = (CellPanel)evt.getSource();
      // A fresh map is built on each click, so a map the owner handed out earlier is not altered.
      owner.periodParams = new HashMap();
      owner.periodParams.put("year_num", new Integer(owner.calendar.get(Calendar.YEAR)));
      owner.periodParams.put("period_type", cell.getCellName());
      owner.periodParams.put("period_num", new Integer(cell.getIndex()));
      owner.firePeriodSelected();
   }
   
   @Override
   public void mouseEntered(MouseEvent evt) {
      JPanel pan = (JPanel)evt.getSource();
      if (pan.getCursor().getType() == Cursor.HAND_CURSOR) {
         savedBackground = pan.getBackground();
         pan.setBackground(highlightColor);
      }
   }
   
   @Override
   public void mouseExited(MouseEvent evt) {
      JPanel pan = (JPanel)evt.getSource();
      pan.setBackground(savedBackground);
   }
}
