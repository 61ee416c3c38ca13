/*
 * Shows a clickable calendar icon tied to a date text field, with a separate image while disabled
 * and a hand cursor; clicks go to a DateFieldClickListener given this label, which can reach the
 * field through getDateField.
 */
package com.melrinia.ui;

import java.awt.Cursor;
import java.awt.Image;
import java.text.SimpleDateFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CalendarLabel extends JLabel {

  JTextField dateField;
  SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
  
  private boolean active = false;
  public boolean getActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public CalendarLabel(JTextField dateField) {
	  super(loadIcon("rc/calendar.gif"));
    this.dateField = dateField;
    Icon icon = loadIcon("rc/calendar_disabled.gif");
    setDisabledIcon(icon);
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    addMouseListener(new DateFieldClickListener(this));
  }

  /**
   * Static because the constructor needs the icon inside its super call, before an instance
   * exists.
   */
  private static ImageIcon loadIcon(String fileName) {
    Image image = new ImageHolder(CalendarLabel.class, fileName).getImage();
    return new ImageIcon(image);
  }
  
  JTextField getDateField() {
    return dateField;
  }
}
