/*
 * Panel that paints a white-to-light-gray vertical gradient behind its children when opaque.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/*
 * Panel with a vertical gradient background
 */
class YearNavPanel extends JPanel {

    final PeriodSelectorPopup selector;

    YearNavPanel(PeriodSelectorPopup period) {
        super();
        selector = period;
    }

    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            // paint background gradient
            int w = getWidth();
            int h = getHeight();
            //simple gradient:
            Color topColor = Color.WHITE;
            Color bottomColor = Color.LIGHT_GRAY;
            // The gradient spans y 0 to the current height, so it is rebuilt on each paint and
            // stretches with resizing.
            GradientPaint gradient = new GradientPaint(0f, 0f, topColor, 0f, h, bottomColor);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(gradient);
            g2d.fillRect(0, 0, w, h);
            // Turned off briefly so the superclass paint does not fill the background over the
            // gradient, then restored so Swing still treats the panel as opaque.
            setOpaque(false);
            super.paintComponent(g);
            setOpaque(true);
        } else {
            super.paintComponent(g);
        }

    }
}
