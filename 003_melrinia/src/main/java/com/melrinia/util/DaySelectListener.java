/*
 * Handles mouse events on the day labels of a calendar popup. Clicking a day writes the chosen
 * date into the owner's text field and closes the popup, and hovering highlights the label. Only
 * labels showing a hand cursor react to clicks and hover, while exit always restores the saved
 * background. A click keeps a time of day when the field's current text contains a colon.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;

class DaySelectListener implements MouseListener {
    final CalendarPopup owner;
    private Color savedBackground;
    private Color hoverBackground;

    DaySelectListener(CalendarPopup owner){
        hoverBackground = AppConfig.getCurrent().getPrimaryControl();
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        JLabel label = (JLabel)e.getSource();
        // The cursor type marks which labels are selectable days, and all other labels are
        // ignored.
        if(label.getCursor().getType() != Cursor.HAND_CURSOR)
            return;
        // Each day label's name holds its day-of-month number, so a non-numeric name throws
        // NumberFormatException.
        int day = Integer.parseInt(label.getName());        
        owner.calendar.set(Calendar.DAY_OF_MONTH, day);
        String text = owner.textField.getText();
        // A colon in the existing text is read as a date-time value, so the current hour and
        // minute are copied in and the date-time format is used instead of the date-only one.
        if(text.contains(":")){
            Calendar time = Calendar.getInstance();            
            owner.calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            owner.calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            owner.textField.setText(owner.dateTimeFormat.format(owner.calendar.getTime()));            
        }
        else
        {            
            owner.textField.setText(owner.dateFormat.format(owner.calendar.getTime()));
        }
        // Every key listener on the field gets a synthetic KEY_PRESSED event with VK_CLEAR, which
        // lets it react to the text set in code.
        KeyListener[] kls = owner.textField.getKeyListeners();
        for(KeyListener kl : kls){
            kl.keyPressed(new KeyEvent(owner.textField, KeyEvent.KEY_PRESSED, new Date().getTime(), 0, KeyEvent.VK_CLEAR));            
        }
        // The global AWT listener is removed before hiding, so it receives no further events once
        // the popup closes.
        Toolkit.getDefaultToolkit().removeAWTEventListener(owner.eventListener);                
        owner.popup.hide();
    }

    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {        
        JLabel label = (JLabel)e.getSource();
        if(label.getCursor().getType() != Cursor.HAND_CURSOR)
            return;
        savedBackground = label.getBackground();
        label.setBackground(hoverBackground);                
    }
    public void mouseExited(MouseEvent e) {                
        JLabel label = (JLabel)e.getSource();
        label.setBackground(savedBackground);
    }
}
