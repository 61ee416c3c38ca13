package com.melrinia.util;

import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * One day cell of the calendar popup; it fills its own background, which the popup sets to mark
 * today and the hovered day.
 */
class DayLabel extends JLabel {

    final CalendarPopup popup;

    DayLabel(CalendarPopup popup, String text) {
        super(text);
        this.popup = popup;
    }

    public void paint(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paint(g);
    }
}
