/*
 * A clickable label showing a calendar icon beside a date text field; the DatePickerMouseListener
 * attached in the constructor handles clicks and reaches the field through getDateField.
 */
package com.melrinia.ui;

import java.awt.Cursor;
import java.awt.Image;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CalendarButton extends JLabel {

	JTextField dateField;
	/**
	 * Day.month.four-digit-year pattern; SimpleDateFormat is not thread-safe, so this instance
	 * should be used from one thread.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	private boolean dateEnabled = false;

	public boolean isDateEnabled() {
			return dateEnabled;
	}

	public void setDateEnabled(boolean dateEnabled) {
			this.dateEnabled = dateEnabled;
	}

	public CalendarButton(JTextField dateField) {
		super(loadIcon("rc/calendar.gif"));
		this.dateField = dateField;
		setDisabledIcon(loadIcon("rc/calendar_disabled.gif"));
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new DatePickerMouseListener(this));
	}

	/**
	 * Loads the image relative to CalendarButton's class through ImageHolder and wraps it as a
	 * Swing icon.
	 */
	private static ImageIcon loadIcon(String name) {
	    Image image = new ImageHolder(CalendarButton.class, name).getImage();
	    return new ImageIcon(image);
	}

	JTextField getDateField() {
		return dateField;
	}

}
