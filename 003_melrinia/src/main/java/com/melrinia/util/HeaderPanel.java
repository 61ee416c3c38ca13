package com.melrinia.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Header of the calendar popup (arrows, month and year), painted with a vertical gradient.
 */
class HeaderPanel extends JPanel {

    final CalendarPopup popup;

    HeaderPanel(CalendarPopup popup) {
        this.popup = popup;
    }

    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(new GradientPaint(0f, 0f, Color.WHITE, 0f, getHeight(), getBackground()));
            g2d.fillRect(0, 0, getWidth(), getHeight());
            // not opaque while the delegate paints, so it does not fill over the gradient
            setOpaque(false);
            super.paintComponent(g);
            setOpaque(true);
        } else {
            super.paintComponent(g);
        }
    }
}
