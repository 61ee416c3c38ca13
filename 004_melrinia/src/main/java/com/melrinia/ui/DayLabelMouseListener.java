/*
 * Mouse handler for the day labels of a DatePickerPanel popup; only labels showing a hand cursor
 * react to hover or click. Hovering saves the label's background and paints the theme's primary
 * control colour, and leaving restores the saved colour. A click sets that day in the owner's
 * calendar and writes the formatted date into the owner's text field. It then removes the owner's
 * global AWT listener and hides the popup.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.JLabel;

class DayLabelMouseListener implements MouseListener {
	
	DayLabelMouseListener(DatePickerPanel owner) {
		this.owner = owner;
		highlightColor = AppMetalTheme.getInstance().getPrimaryControl();
	}
	
	public void mouseClicked(MouseEvent e) {
		JLabel lbl = (JLabel) e.getSource();
		if (lbl.getCursor().getType() != Cursor.HAND_CURSOR) return;
		// The label's name holds the day of month, so a non-numeric name throws
		// NumberFormatException.
		int day = Integer.parseInt(lbl.getName());
		owner.calendar.set(Calendar.DATE, day);
		String newValue = owner.dateFormat.format(owner.calendar.getTime());
		String oldValue = owner.textField.getText();
		owner.textField.setText(newValue);
		// An AutoClearField is also told the old and new text, after the plain setText.
		if (owner.textField instanceof AutoClearField)
			((AutoClearField) owner.textField).replaceText(oldValue, newValue);
		Toolkit.getDefaultToolkit().removeAWTEventListener( owner.globalListener );
		owner.popup.hide();  
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	
	public void mouseEntered(MouseEvent e) {
		JLabel lbl = (JLabel) e.getSource();
		if (lbl.getCursor().getType() != Cursor.HAND_CURSOR) return;
		savedBackground = lbl.getBackground();
		lbl.setBackground( highlightColor );
	}

	public void mouseExited(MouseEvent e) {
		JLabel lbl = (JLabel) e.getSource();
		lbl.setBackground( savedBackground );
	}
	
	private Color highlightColor;
	private Color savedBackground;
	final DatePickerPanel owner;

}
