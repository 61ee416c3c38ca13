/*
 * Moves the panel's date to the year named by the chosen menu item, keeping its day and month,
 * then hands the result back through setDate. Item text that is not an integer makes parseInt
 * throw.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JMenuItem;

class MonthMenuListener implements ActionListener {
    final PopupMouseListener owner;

    MonthMenuListener(PopupMouseListener owner) {
    	super();
    	this.owner = owner;
    }

    public void actionPerformed (ActionEvent e) {
        JMenuItem sel = (JMenuItem) e.getSource ();
        
        // Starting from the current date keeps its other fields; the time is then fixed at
        // 12:00:00.000.
        owner.panel.calendar.setTime (owner.panel.date);
        owner.panel.calendar.set (Calendar.YEAR, Integer.parseInt (sel.getText ())); 
        owner.panel.calendar.set (Calendar.HOUR_OF_DAY, 12);
        owner.panel.calendar.set (Calendar.MINUTE, 0);
        owner.panel.calendar.set (Calendar.SECOND, 0);
        owner.panel.calendar.set (Calendar.MILLISECOND, 0);
        owner.panel.date = owner.panel.calendar.getTime ();
        
        owner.panel.setDate (owner.panel.date);
    }
}
